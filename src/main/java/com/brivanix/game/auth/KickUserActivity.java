package com.brivanix.game.auth;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;
import com.brivanix.game.base.ExitListener;
import com.brivanix.game.data.user.UserInfo;

/**
 * Logs the user out on its first creation. The user then either logs in again or leaves the app.
 */
public class KickUserActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kick_user);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(KickUserActivity.this, LoginActivity.class), 100);
            }
        });

        // Runs on the first creation only, after the layout is set: a recreated screen keeps a login
        // made meanwhile.
        if (savedInstanceState == null) UserAuth.logout(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this screen. It only notifies the Application, if that implements
        // ExitListener.
        notifyExit();
    }

    private void notifyExit() {
        Application application = getApplication();
        if (application instanceof ExitListener) {
            ((ExitListener) application).onExit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored. Only whether the current user is still a guest decides
        // between exiting and closing.
        if (UserInfo.MINE.isGuest()) {
            notifyExit();
        } else {
            finish();
        }
    }
}
