/*
 * A dialog built from a fixed waiting layout whose message text can be replaced after
 * construction.
 */
package com.brivanix.game.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivanix.game.R;

public class WaitingDialog extends Dialog {

    public WaitingDialog(Context context) {
        super(context, R.style.dm_alert_dialog);
        setContentView(R.layout.waiting_dialog);
    }
    
    public void setMessage(String msg) {
        View view = findViewById(R.id.message);
        // The type check skips the update when the layout has no message view or that view isn't a
        // TextView.
        if (view != null && view instanceof TextView) {
            TextView messageView = (TextView) view;
            messageView.setText(msg);
        }
    }
}
