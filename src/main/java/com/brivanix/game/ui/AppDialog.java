package com.brivanix.game.ui;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * The app's alert dialogs.
 */
public class AppDialog {

    /**
     * An AlertDialog.Builder: as in any AlertDialog, a button click runs its listener and then
     * dismisses the dialog.
     */
    public static class DialogBuilder extends AlertDialog.Builder {
        public DialogBuilder(Context context) {
            super(context);
        }
    }
}
