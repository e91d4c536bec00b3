package com.brivanix.game.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.brivanix.game.R;
import com.brivanix.game.ui.WaitingDialog;

/**
 * The app's common dialogs.
 */
public class DialogUtils {

    public interface InputCallback {
        /**
         * Called by the OK button; returning true closes the dialog.
         */
        boolean onInput(EditText editText);
    }

    /**
     * A shown, cancelable progress dialog with the message.
     */
    public static Dialog showProgressDialog(Context context, @StringRes int message) {
        WaitingDialog dialog = new WaitingDialog(context);
        dialog.setMessage(context.getString(message));
        dialog.setCancelable(true);
        dialog.show();
        return dialog;
    }

    /**
     * A dialog with the layout as content, full width at the gravity; not shown yet.
     */
    public static Dialog createDialog(Context context, @LayoutRes int layout, int gravity) {
        Dialog dialog = createSimpleDialog(context, layout);
        Window window = dialog.getWindow();
        window.setGravity(gravity);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static Dialog createDialog(Context context, @LayoutRes int layout) {
        return createDialog(context, layout, Gravity.CENTER);
    }

    /**
     * A dialog with the layout as content and no title; not shown yet.
     */
    public static Dialog createSimpleDialog(Context context, @LayoutRes int layout) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    /**
     * Asks to confirm a delete; the delete button calls listener with R.id.delete.
     */
    public static void showDeleteDialog(Activity activity, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = createSimpleDialog(activity, R.layout.dialog_delete);
        dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(dialog, v.getId());
            }
        });
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Share targets at the bottom; a tap closes the picker and calls listener with the target's
     * view id (R.id.weixin, wx_circle, weibo, qq, qzone or facebook) as which.
     */
    public static void showSharePicker(Activity activity, final DialogInterface.OnClickListener listener) {
        final Dialog dialog = createDialog(activity, R.layout.dialog_share_picker, Gravity.BOTTOM);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onClick(dialog, v.getId());
            }
        };
        for (int id : new int[]{R.id.weixin, R.id.wx_circle, R.id.weibo, R.id.qq, R.id.qzone, R.id.facebook}) {
            dialog.findViewById(id).setOnClickListener(click);
        }
        dialog.show();
    }

    /**
     * A shown dialog with a title and a text field; OK hands the field to callback, which decides
     * whether the dialog closes. Returns the field for the caller to set up.
     */
    public static EditText showInputDialog(Context context, @StringRes int title, final InputCallback callback) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback.onInput(editText)) {
                    dialog.dismiss();
                }
            }
        });
        return editText;
    }
}
