package com.brivanix.game.storage;

/**
 * Plain mutable description of one storage volume. useSaf marks a volume whose files are written
 * through document uris.
 */
public class StorageVolume {
    public String path;
    public String uuid;
    public String description;
    public boolean primary;
    public boolean removable;
    public boolean usb;
    public boolean useSaf;
}
