/*
 * Adapts an SDK TIMMessage to IMMessage by keeping a parallel list of app-side items. Incoming
 * messages are converted element by element through convertElem. Outgoing ones start empty and
 * grow through addItem, which writes a matching SDK element and records the item. The two lists
 * can differ: unknown elements are skipped on read, and time items exist only locally. Equality
 * and hashing use the sender plus the message id.
 */
package com.brivanix.game.im;

import com.brivanix.game.im.data.IMBaseItem;
import com.brivanix.game.im.data.IMFileItem;
import com.brivanix.game.im.data.IMGameItem;
import com.brivanix.game.im.data.IMImageItem;
import com.brivanix.game.im.data.IMSoundItem;
import com.brivanix.game.im.data.IMTextItem;
import com.brivanix.game.im.data.IMTimeItem;
import com.google.gson.Gson;
import com.tencent.imcore.MsgExt;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMFileElem;
import com.tencent.imsdk.TIMGroupReceiveMessageOpt;
import com.tencent.imsdk.TIMImage;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMSoundElem;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.ext.message.TIMMessageExt;

import java.util.ArrayList;
import java.util.List;

public class IMMessageWrapper implements IMMessage {
    /**
     * A shared placeholder returned for out-of-range indexes, so getItem never returns null.
     */
    private static final IMBaseItem EMPTY_ITEM = new IMBaseItem();
    public final TIMMessage message;
    private final List<IMBaseItem> items = new ArrayList<>();

    public IMMessageWrapper() {
        message = new TIMMessage();
    }

    public IMMessageWrapper(TIMMessage message) {
        this.message = message;
        // Elements that convertElem cannot map come back as null and are left out. As a result,
        // getItemCount can be below the SDK element count and can be 0.
        for (int i = 0, size = (int) message.getElementCount(); i < size; i++) {
            TIMElem elem = message.getElement(i);
            IMBaseItem item = convertElem(elem);
            if (item != null) {
                items.add(item);
            }
        }
    }

    public static IMBaseItem convertElem(TIMElem elem) {
        IMBaseItem item = null;
        if (elem instanceof TIMTextElem) {
            item = new IMTextItem(((TIMTextElem) elem).getText());
        } else if (elem instanceof TIMImageElem) {
            TIMImageElem imElem = (TIMImageElem) elem;
            // Each TIMImage adds its URL in list order, next to the local path taken from the
            // element.
            ArrayList<TIMImage> urls = imElem.getImageList();
            IMImageItem imItem = new IMImageItem(imElem.getPath());
            for (TIMImage image : urls) {
                imItem.urls.add(image.getUrl());
            }
            item = imItem;
        } else if (elem instanceof TIMSoundElem) {
            TIMSoundElem soundElem = (TIMSoundElem) elem;
            item = new IMSoundItem(soundElem.getPath(), soundElem.getDuration());
        } else if (elem instanceof TIMFileElem) {
            TIMFileElem fileElem = (TIMFileElem) elem;
            item = new IMFileItem(fileElem.getPath(), fileElem.getFileName());
        } else if (elem instanceof TIMCustomElem) {
            try {
                // Only custom elements described as game_info are read, as Gson JSON decoded with
                // the platform charset, the same way addItem encodes them. Any other description,
                // a missing description or bad JSON falls through and returns null.
                if (((TIMCustomElem) elem).getDesc().equals("game_info")) {
                    IMGameItem gameItem = new Gson().fromJson(
                            new String(((TIMCustomElem) elem).getData()), IMGameItem.class
                    );
                    if (gameItem.info != null) {
                        // The sender's local file path and download progress are reset to null and
                        // -1, so the sender's download state is not carried over.
                        gameItem.info.gameFilePath = null;
                        gameItem.info.downloadProgress = -1;
                    }
                    return gameItem;
                }
            } catch (Exception ignored) {

            }
        }
        return item;
    }

    @Override
    public String getSender() {
        return message.getSender();
    }

    @Override
    public String getNickname() {
        TIMUserProfile senderProfile = message.getSenderProfile();
        return senderProfile != null ? senderProfile.getNickName() : "";
    }

    @Override
    public String getMsgId() {
        return message.getMsgId();
    }

    @Override
    public long getTimestamp() {
        // The SDK timestamp is multiplied by 1000 to give milliseconds, for example 1500 becomes
        // 1500000.
        return message.timestamp() * 1000;
    }

    @Override
    public void addItem(IMBaseItem item) {
        // Each supported item type becomes one SDK element of the matching kind. The element is
        // added to the SDK message before the item is recorded.
        TIMElem elem = null;
        if (item instanceof IMTextItem) {
            TIMTextElem textElem = new TIMTextElem();
            textElem.setText(((IMTextItem) item).text);
            elem = textElem;
        } else if (item instanceof IMGameItem) {
            TIMCustomElem customElem = new TIMCustomElem();
            customElem.setDesc("game_info");
            IMGameItem imGameItem = (IMGameItem) item;
            customElem.setData(new Gson().toJson(imGameItem).getBytes());
            elem = customElem;
        } else if (item instanceof IMImageItem) {
            TIMImageElem imageElem = new TIMImageElem();
            imageElem.setPath(((IMImageItem) item).path);
            elem = imageElem;
        } else if (item instanceof IMFileItem) {
            TIMFileElem fileElem = new TIMFileElem();
            fileElem.setPath(((IMFileItem) item).path);
            fileElem.setFileName(((IMFileItem) item).name);
            elem = fileElem;
        } else if (item instanceof IMSoundItem) {
            TIMSoundElem soundElem = new TIMSoundElem();
            soundElem.setPath(((IMSoundItem) item).path);
            soundElem.setDuration(((IMSoundItem) item).duration);
            elem = soundElem;
        } else if (item instanceof IMTimeItem) {
            // time items are kept locally and not added to the SDK message
        } else {
            // Items of any other type are dropped: neither an element nor an item is added.
            return;
        }
        // Only a time item gets here with no element, so it is recorded in items but not in the
        // SDK message.
        if (elem != null) {
            message.addElement(elem);
        }
        items.add(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public IMBaseItem getItem(int index) {
        // Example: on a message with no items, getItem(0) and getItem(-1) both return the shared
        // EMPTY_ITEM.
        return index < 0 || index >= items.size() ? EMPTY_ITEM : items.get(index);
    }

    @Override
    public boolean isSelf() {
        return message.isSelf();
    }

    @Override
    public boolean isRead() {
        TIMMessageExt ext = new TIMMessageExt(message);
        return ext.isRead();
    }

    @Override
    public boolean isReceiveAndNotify() {
        return message.getRecvFlag() == TIMGroupReceiveMessageOpt.ReceiveAndNotify;
    }

    /**
     * Deletes through the TIMMessageExt wrapper. ChatManager uses removeFromSdk instead, which
     * works on the underlying core message.
     */
    public void remove() {
        TIMMessageExt ext = new TIMMessageExt(message);
        ext.remove();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two wrappers are equal when sender and message id match, even if they wrap different
        // TIMMessage objects. hashCode combines the same two fields, which keeps the two methods
        // consistent.
        return o instanceof IMMessageWrapper &&
                message.getSender().equals(((IMMessageWrapper) o).message.getSender()) &&
                message.getMsgId().equals(((IMMessageWrapper) o).message.getMsgId());
    }

    @Override
    public int hashCode() {
        return 31 * message.getSender().hashCode() + message.getMsgId().hashCode();
    }

    public boolean isGameAvailable() {
        // A message with no items counts as available. Otherwise the first item must be a game
        // item whose status is not STATE_INVITING, so a message whose first item is text returns
        // false.
        if (items.size() > 0) {
            IMBaseItem item = items.get(0);
            return item instanceof IMGameItem && ((IMGameItem) item).status != IMGameItem.STATE_INVITING;
        }
        return true;
    }

    public void removeFromSdk() {
        MsgExt msgExt = new MsgExt(message.getMsg());
        msgExt.remove();
    }
}
