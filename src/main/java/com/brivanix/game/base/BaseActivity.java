/*
 * Base for the app's screens. It sets a white status bar unless the window is already fullscreen,
 * adds slide animations to every start and finish, and reports resume and pause to StatsAgent. It
 * also finishes the screen when the page_back view is clicked. The permission helper requests only
 * the permissions not yet granted, then calls onPermissionsReady once all are granted; it finishes
 * the screen if any is refused.
 */
package com.brivanix.game.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.brivanix.game.R;
import com.brivanix.game.util.ActivityUtils;
import com.stats.agent.StatsAgent;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default status-bar colour is applied only when the window is not already
        // fullscreen, so a theme or subclass that set fullscreen keeps it.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
            applyDefaultStatusBarColor();
        }
    }

    /**
     * overridePendingTransition must follow finish or start to apply to that transition. Finishing
     * slides out to the right and starting slides in from the right, so going back reverses the
     * motion.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsAgent.onPause(this);
    }

    /**
     * A subclass that overrides onClick without calling super loses the page_back handling.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.page_back) {
            finish();
        }
    }

    protected void setStatusBarColor(int color) {
        ActivityUtils.setStatusBarColor(this, color);
    }

    /**
     * Subclasses may override this to pick another colour or to skip it.
     */
    protected void applyDefaultStatusBarColor() {
        setStatusBarColor(Color.WHITE);
    }

    /**
     * Only results carrying this request code are handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS = 0x1000;

    /*
     * use CALLBACK onPermissionsReady
     */
    protected void requestPermissionsIfNeeded(String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onPermissionsReady();
            return;
        }

        ArrayList<String> denyList = new ArrayList<>();
        for (String permission : permissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denyList.add(permission);
            }
        }

        if (denyList.isEmpty()) {
            onPermissionsReady();
            return;
        }

        String[] array = denyList.toArray(new String[0]);
        requestPermissions(array, REQUEST_PERMISSIONS);
    }

    protected void onPermissionsReady() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // An empty permissions array means the request was interrupted; that case finishes
                // the screen, like any single denial.
                if (permissions.length > 0) {
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            finish();
                            return;
                        }
                    }
                    onPermissionsReady();
                } else {
                    finish();
                }
            }
        }
    }
}
