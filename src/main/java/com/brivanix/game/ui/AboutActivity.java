/*
 * Shows the about screen. It has a back control that closes the activity, a title, and a version
 * line made by formatting the version_info string with "1.4".
 */
package com.brivanix.game.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;

public class AboutActivity  extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // finish() ends this activity, so the user lands on whatever screen started it.
        findViewById(R.id.page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.page_title)).setText(R.string.about);
        ((TextView)findViewById(R.id.version_info)).setText(getString(R.string.version_info,"1.4"));
    }
}
