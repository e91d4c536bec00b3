/*
 * Shows the rank screen: inflates its layout, registers this activity as the click listener of the
 * back control, and sets the page title to the top-ranking string.
 */
package com.brivanix.game.rank;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.base.BaseActivity;

public class RankActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        findViewById(R.id.page_back).setOnClickListener(this);
        TextView titleView = (TextView) findViewById(R.id.page_title);
        titleView.setText(R.string.rank_top);
    }
}
