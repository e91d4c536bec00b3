/*
 * Answers questions about a single document by querying its metadata through the content resolver,
 * and deletes documents. canWrite combines the caller's URI write grant with the MIME type and
 * flags columns. queryString and queryLong share one pattern: query one column, read the first
 * row, fall back to a default on a missing row, SQL NULL or exception, and close the cursor
 * through closeQuietly.
 */
package com.brivanix.game.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

class DocumentUtils {

	private static String getMimeType(Context context,Uri uri) {
		return queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
	}

	/**
	 * Permission is checked first, so no query runs without a write grant. Example: a directory
	 * with FLAG_DIR_SUPPORTS_CREATE but no FLAG_SUPPORTS_WRITE returns true, and a file with only
	 * FLAG_SUPPORTS_WRITE reaches the final branch and returns true.
	 */
	public static boolean canWrite(Context context, Uri uri) {
		// Ignore if grant doesn't allow write
		if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		final String mimeType = getMimeType(context, uri);
		// Defaults to 0 when the column is absent or the query fails, so every flag test below
		// then fails.
		final int flags = queryInt(context, uri, DocumentsContract.Document.COLUMN_FLAGS, 0);
		// Ignore documents without MIME type
		if (TextUtils.isEmpty(mimeType)) {
			return false;
		}
		// A deletable document counts as writable
		if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		}
		// A directory that allows creating children counts as writable
		if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)
				&& (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0){
			return true;
		}

		if (TextUtils.isEmpty(mimeType)) {
			return false;
		} else if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) {
			return true;
		} else {
			return false;
		}
	}

    @TargetApi(19)
	public static boolean deleteDocument(Context context, Uri uri) {
		try {
			// Any provider exception yields false, the same result as a provider refusing the
			// delete.
			return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}



    /**
     * Projects only the requested column. A null cursor makes moveToFirst throw, and the catch
     * turns that into defaultValue as well.
     */
    private static String queryString(Context context, Uri uri, String column, String defaultValue) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { column }, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            Log.w("DmDocumentFile", "Failed query: " + e);
            return defaultValue;
        } finally {
            closeQuietly(cursor);
        }
    }

    private static int queryInt(Context context, Uri uri, String column, int defaultValue) {
        // The long is narrowed by a cast, which keeps only its low 32 bits.
        return (int) queryLong(context, uri, column, defaultValue);
    }

    private static long queryLong(Context context, Uri uri, String column, long defaultValue) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { column }, null, null, null);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            Log.w("DmDocumentFile", "Failed query: " + e);
            return defaultValue;
        } finally {
            closeQuietly(cursor);
        }
    }


    @TargetApi(19)
     private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

}
