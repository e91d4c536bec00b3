/*
 * Plain mutable holder of image metadata, with no behaviour of its own.
 */
package com.brivanix.game.im.data;

public class IMImageInfo {
    // url
    public String url;
    // 原始大小
    public int width;
    public int height;
    // 文件大小
    public long size;
}
