/* Stand-in for the chat SDK (com.tencent.imsdk): profile gender. */
package com.tencent.imsdk;

public enum TIMFriendGenderType {
    Male, Female
}
