/*
 * Collects feedback text and sends it as the label of an analytics event, then closes the page.
 * Clicks from both the back button and the send button arrive in onClick. Only send is handled
 * here; every other click goes on to the base activity's handler.
 */
package com.brivanix.game.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.game.R;
import com.brivanix.game.backend.EventFlow;
import com.brivanix.game.base.BaseActivity;

/**
 * A text field and a send button. The text goes out with the event upload as the label of a
 * "feedback" event.
 */
public class FeedbackActivity extends BaseActivity {
    private EditText editor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        findViewById(R.id.page_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.page_title)).setText(R.string.feedback);
        editor = (EditText) findViewById(R.id.editor);
        findViewById(R.id.send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.send) {
            // Trimming makes text of only spaces count as empty, so nothing is sent and the page
            // stays open with no message.
            String text = editor.getText().toString().trim();
            if (text.length() == 0) {
                return;
            }
            // The trimmed text is passed under the key "text", not the raw input.
            EventFlow.trackEventWithLabel(this, "feedback", EventFlow.toJsonParams("text", text));
            Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
            // The toast and finish follow the event call directly, without any result from it
            // being checked.
            finish();
        } else {
            super.onClick(v);
        }
    }
}
