package com.brivanix.game.util;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivanix.game.R;

/**
 * Overlay added over a parent's content while its data loads: a spinner, or after a failure a
 * "tap to retry" text that calls retry. It takes the touches meant for what lies below.
 */
public class EmptyView extends FrameLayout {
    private final ProgressBar progressView;
    private final TextView retryView;

    public EmptyView(ViewGroup parent, View.OnClickListener retry) {
        super(parent.getContext());
        setClickable(true);
        progressView = new ProgressBar(getContext());
        addView(progressView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        retryView = new TextView(getContext());
        retryView.setText(R.string.empty_retry);
        retryView.setGravity(Gravity.CENTER);
        retryView.setOnClickListener(retry);
        addView(retryView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setRetryShown(false);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * true shows the retry text, false the loading spinner.
     */
    public void setRetryShown(boolean retryShown) {
        retryView.setVisibility(retryShown ? VISIBLE : GONE);
        progressView.setVisibility(retryShown ? GONE : VISIBLE);
    }

    /**
     * Removes the overlay from its parent.
     */
    public void destroy() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
