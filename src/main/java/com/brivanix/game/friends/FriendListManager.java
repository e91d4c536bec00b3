/*
 * Holds the current user's friends in one static list kept in ascending key order and mirrors it
 * to a per-user JSON file. loadContacts replaces the list from the server, falling back to that
 * file, and add, remove, rename and key updates change the list, save it and post an EventBus
 * event with the changed profile. Network calls run on RxJava schedulers, so the list is changed
 * from background callbacks without any locking.
 */
package com.brivanix.game.friends;

import android.content.Context;
import android.widget.Toast;

import com.brivanix.game.MyApplication;
import com.brivanix.game.R;
import com.brivanix.game.data.Contact;
import com.brivanix.game.data.ContactBean;
import com.brivanix.game.data.chat.FriendInfo;
import com.brivanix.game.data.user.UserInfo;
import com.brivanix.game.data.user.UserProfile;
import com.brivanix.game.network.MatchApi;
import com.brivanix.game.network.MatchErrorObserver;
import com.brivanix.game.network.MatchObserver;
import com.brivanix.game.event.Event;
import com.brivanix.game.event.EventBus;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendListManager {
    /**
     * insertSorted relies on this list staying sorted ascending by key, and each change writes the
     * whole list to the cache file.
     */
    public static final ArrayList<UserProfile> friends = new ArrayList<>();

    public static void addFriend(final Context context, final UserProfile profile) {
        final Context appContext = context.getApplicationContext();
        FriendInfo request = new FriendInfo(profile.userId);
        // The map step runs before the observer, so the friend is inserted, saved and announced
        // before the success toast is shown; the server's memo and key replace the profile's
        // nickname and key.
        MatchApi.applySchedulers(MatchApi.api.addFriend(request).map(new Function<FriendInfo, FriendInfo>() {
            @Override
            public FriendInfo apply(FriendInfo result) throws Exception {
                profile.nickname = result.memo;
                profile.key = result.key;
                insertSorted(friends, profile);
                saveFriends();
                EventBus.post(new Event(1025, profile));
                return result;
            }
        })).subscribe(new MatchObserver<FriendInfo>() {
            @Override
            public void onResult(int code, FriendInfo result) {
                // The application context is used so the toast does not keep the caller's Activity
                // alive.
                Toast.makeText(appContext, result != null ? R.string.friend_add_success : R.string.friend_add_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void removeFriend(UserProfile profile) {
        // The list, cache and event change only if the profile was in the list, but the server
        // delete is sent in every case, and its outcome is ignored.
        if (friends.remove(profile)) {
            saveFriends();
            EventBus.post(new Event(1026, profile));
        }
        FriendInfo info = new FriendInfo(profile.userId);
        MatchApi.api.deleteFriend(info).subscribeOn(Schedulers.io()).subscribe(new MatchErrorObserver());
    }

    public static void updateFriendNickname(final UserProfile profile) {
        // The new nickname is sent as the memo; the list entry changes only after the server
        // answers with a non-null result.
        FriendInfo info = new FriendInfo(profile.userId, profile.nickname);
        MatchApi.api.updateFriendMemo(info).subscribeOn(Schedulers.io()).subscribe(new MatchObserver<FriendInfo>() {
            @Override
            public void onResult(int code, FriendInfo result) {
                if (result != null) {
                    // 更新备注名成功
                    int index = friends.indexOf(profile);
                    if (index != -1) {
                        UserProfile userProfile = friends.get(index);
                        userProfile.nickname = profile.nickname;
                        if (result.key.equals(userProfile.key)) {
                            // 拼音没变，通知更新备注名
                            EventBus.post(new Event(256, userProfile));
                        } else {
                            // 拼音修改了，需要按新拼音重新排序
                            userProfile.key = result.key;
                            // The event is posted before the entry is moved to its new sorted
                            // place.
                            EventBus.post(new Event(1027, userProfile));
                            friends.remove(index);
                            insertSorted(friends, userProfile);
                        }
                    }
                }
            }
        });
    }

    /**
     * 按 key 升序插入到有序的 contactList 中
     */
    public static int insertSorted(List<UserProfile> contactList, UserProfile profile) {
        // Inserts before the first entry whose key is strictly greater, so equal keys go after
        // existing ones. Example: keys [a, c, c] with b gives index 1, and with c gives index 3.
        // An empty list gives 0. Returns the index used.
        int N = contactList.size();
        for (int j = 0; j < N; j++) {
            if (profile.key.compareTo(contactList.get(j).key) < 0) {
                contactList.add(j, profile);
                return j;
            }
        }
        contactList.add(profile);
        return N;
    }

    public static void loadContacts() {
        // The list is empty while the request is pending; clearing again in the callback drops
        // anything inserted meanwhile.
        friends.clear();
        MatchApi.api.getFriends().subscribeOn(Schedulers.io()).subscribe(new MatchObserver<ContactBean>() {
            @Override
            public void onResult(int code, ContactBean result) {
                if (result != null && result.contacts != null) {
                    friends.clear();
                    // Sorted with the same String comparison as insertSorted so later inserts keep
                    // the order.
                    Collections.sort(result.contacts, new Comparator<Contact>() {
                        @Override
                        public int compare(Contact o1, Contact o2) {
                            return o1.key.compareTo(o2.key);
                        }
                    });
                    for (Contact contact : result.contacts) {
                        friends.add(toUserProfile(contact));
                    }
                    saveFriends();
                } else {
                    // 网络获取失败时读取本地缓存
                    loadFriends();
                }
                // Posted on both the server and cache paths, so listeners can refresh either way.
                EventBus.post(new Event(1024));
            }
        });
    }

    public static void updateFriendKey(final UserProfile profile) {
        final int index = friends.indexOf(profile);
        if (index != -1) {
            // 更新自身联系人拼音，异步操作
            Observable.just(profile).subscribeOn(Schedulers.computation()).subscribe(new MatchObserver<UserProfile>() {
                @Override
                public void onResult(int code, UserProfile result) {
                    // A matching key keeps the slot; a different key moves the profile to its
                    // sorted place.
                    if (friends.get(index).key.equals(result.key)) {
                        friends.set(index, result);
                        EventBus.post(new Event(256, result));
                    } else {
                        friends.remove(index);
                        insertSorted(friends, result);
                        EventBus.post(new Event(1027, result));
                    }
                    saveFriends();
                }
            });
        }
    }

    public static UserProfile toUserProfile(Contact contact) {
        UserProfile profile = new UserProfile(contact.userId);
        profile.avatar = contact.avatar;
        profile.nickname = contact.nickname;
        profile.gender = contact.gender;
        profile.key = contact.key;
        return profile;
    }

    private static void loadFriends() {
        FileReader reader = null;
        try {
            File file = getCacheFile();
            if (file.exists()) {
                reader = new FileReader(file);
                // Any read or parse failure is silently ignored, leaving the list unchanged.
                UserProfile[] infos = new Gson().fromJson(new JsonReader(reader), UserProfile[].class);
                if (infos != null) {
                    Collections.addAll(friends, infos);
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void saveFriends() {
        FileWriter writer = null;
        try {
            File file = getCacheFile();
            if (!file.exists()) {
                // 借助 mkdirs 创建父目录，再删除多建的同名目录
                file.mkdirs();
                file.delete();
            }
            writer = new FileWriter(file);
            // Each save rewrites the whole file with the full list.
            writer.write(new Gson().toJson(friends));
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static File getCacheFile() {
        // The name comes from MINE's userId at each call, so after a user switch reads and writes
        // go to the new user's file.
        return new File(MyApplication.getAppContext().getFilesDir(), "contact/" + UserInfo.MINE.userId + ".json");
    }
}
