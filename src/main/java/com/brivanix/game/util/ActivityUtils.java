/*
 * Colours the status bar and picks the icon contrast to match.
 */
package com.brivanix.game.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityUtils {

    /**
     * White, the default, gets dark status-bar icons.
     * Before API 21 the status bar keeps the system colour.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        // The status bar colour only takes effect while the window draws system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Other visibility flags are kept; only the light-status-bar bit changes. Any colour
            // except exactly white, even a near-white, gets light icons.
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(color == Color.WHITE ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
