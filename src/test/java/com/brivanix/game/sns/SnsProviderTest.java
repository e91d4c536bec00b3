/*
 * Registers SnsProvider and checks that a contact query joins each contact with its profile: a
 * contact for uid 7 is inserted under the contacts URI with 42 appended, uid 7's profile is
 * written twice, and the query must return one row carrying the second profile's JSON.
 */
package com.brivanix.game.sns;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnsProviderTest {
    @Test
    public void contactsJoinTheirProfiles() {
        // Registering under this authority routes the resolver's calls for SnsProvider's URIs to a
        // fresh provider.
        Robolectric.setupContentProvider(SnsProvider.class, "com.brivanix.game.sns");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri contacts = Uri.withAppendedPath(SnsProvider.contactsUri, "42");
        ContentValues contact = new ContentValues();
        contact.put("c_uid", "7");
        contact.put("c_ct", 1);
        resolver.insert(contacts, contact);
        ContentValues profile = new ContentValues();
        profile.put("p_uid", "7");
        profile.put("p_tm", 5L);
        profile.put("p_pf", "{\"nickname\":\"Ann\"}");
        resolver.insert(SnsProvider.profileUri, profile);
        // A second insert for the same p_uid; one joined row holding "Bea" shows it replaced the
        // first profile rather than adding another.
        profile.put("p_pf", "{\"nickname\":\"Bea\"}");
        resolver.insert(SnsProvider.profileUri, profile);

        // try-with-resources closes the cursor even when an assertion fails.
        try (Cursor c = resolver.query(contacts, null, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("{\"nickname\":\"Bea\"}", c.getString(c.getColumnIndexOrThrow("p_pf")));
        }
    }
}
