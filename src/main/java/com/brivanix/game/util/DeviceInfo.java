package com.brivanix.game.util;

/**
 * Device values sent as request headers, filled by DeviceUtils.init. Never null: "" until known.
 */
public class DeviceInfo {
    /** Random id kept for this install. */
    public static String uuid = "";
    /** Device id, see DeviceIdUtil. */
    public static String deviceId = "";
    /** SIM subscriber id (IMSI). */
    public static String imsi = "";
    /** SIM operator code (MCC+MNC). */
    public static String simOperator = "";
}
