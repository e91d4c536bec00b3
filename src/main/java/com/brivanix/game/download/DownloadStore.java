/*
 * Declares adding, updating, removing by id and clearing download records.
 */
package com.brivanix.game.download;

public interface DownloadStore {

    void add(DownloadInfo info);

    void update(DownloadInfo info);

    void removeByIds(int[] ids);

    void clear();

}
