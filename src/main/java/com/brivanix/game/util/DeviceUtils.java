package com.brivanix.game.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class DeviceUtils {

    /**
     * Fills DeviceInfo. Values the system does not give (no SIM, no permission) stay "".
     */
    public static void init(Context context) {
        DeviceInfo.uuid = installId(context);
        DeviceInfo.deviceId = DeviceIdUtil.getDeviceId(context);
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            DeviceInfo.imsi = nonNull(tm.getSubscriberId());
            DeviceInfo.simOperator = nonNull(tm.getSimOperator());
        } catch (Exception e) {
            // no telephony or no READ_PHONE_STATE
        }
    }

    /**
     * A random UUID made on first use and kept in the "device" prefs.
     */
    static String installId(Context context) {
        String id = PrefUtils.getString(context, "device", "uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            PrefUtils.putString(context, "device", "uuid", id);
        }
        return id;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
