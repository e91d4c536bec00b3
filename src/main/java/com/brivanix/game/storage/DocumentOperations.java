/*
 * Wraps the DocumentsContract create and rename calls on the context's content resolver. Any
 * thrown exception becomes a printed stack trace and a null result. createDirectory reuses
 * createDocument with the directory MIME type, so callers test for null to detect failure.
 */
package com.brivanix.game.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

@TargetApi(21)
class DocumentOperations {

    public static Uri createDocument(Context context, Uri parent, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), parent, mimeType, displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception, so a null here can't be told apart from a null returned by
        // the provider itself.
        return null;
    }


    public static Uri createDirectory(Context context,Uri parent, String displayName){
        return createDocument(context, parent,DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    /**
     * On success the provider may return a new URI for the renamed document, which callers should
     * use from then on.
     */
    public static Uri renameDocument(Context context,Uri documentUri, String displayName) {
        try {
            return DocumentsContract.renameDocument(context.getContentResolver(), documentUri, displayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
