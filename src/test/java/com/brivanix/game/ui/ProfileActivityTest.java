/*
 * Exercises the signed-in user's profile screen. The first test edits nickname and signature
 * through the text dialog, picks gender and birthday, leaves, and then polls the server until the
 * stored profile shows every change. The avatar tests drive the result flow by hand:
 * ShadowActivity hands out each intent the screen started for a result, and receiveResult feeds an
 * answer back. A gallery pick must lead to a crop request whose output file is shown and uploaded.
 * A camera photo and its crop must survive the screen being recreated in between. MediaStand is
 * registered for the camera path only.
 */
package com.brivanix.game.ui;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.game.R;
import com.brivanix.game.TestSupport;
import com.brivanix.game.data.user.UserInfo;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static com.brivanix.game.TestSupport.await;
import static com.brivanix.game.ui.UiSupport.download;
import static com.brivanix.game.ui.UiSupport.enter;
import static com.brivanix.game.ui.UiSupport.image;
import static com.brivanix.game.ui.UiSupport.profile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: editing the own profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Used for resource strings, the external files folder and the content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Nickname and signature refuse one letter; gender and birthday change; all reach the server on leaving. */
    @Test
    public void editsReachTheServerOnLeaving() {
        UserInfo me = TestSupport.signIn();
        ProfileActivity page = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        page.findViewById(R.id.label_nickname).performClick();
        // A one-letter entry is refused with tips_text_short; a padded one is accepted trimmed, so
        // "  Neo  " shows as "Neo".
        assertTrue(enter("N"));
        assertEquals(app.getString(R.string.tips_text_short), ShadowToast.getTextOfLatestToast());
        assertFalse(enter("  Neo  "));
        assertEquals("Neo", text(page, R.id.nickname));
        page.findViewById(R.id.label_signature).performClick();
        // Clears toasts so the signature check cannot be met by the toast the nickname left
        // behind.
        ShadowToast.reset();
        assertTrue(enter("x"));
        assertEquals(app.getString(R.string.tips_text_short), ShadowToast.getTextOfLatestToast());
        assertFalse(enter("Hello there"));
        assertEquals("Hello there", text(page, R.id.signature));

        page.findViewById(R.id.female).performClick();
        // Choosing female must also deselect male.
        assertTrue(page.findViewById(R.id.female).isSelected() && !page.findViewById(R.id.male).isSelected());

        page.findViewById(R.id.label_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based here, so (2000, 0, 5) is 5 January 2000, which the server must
        // later hold as "2000-01-05".
        picker.updateDate(2000, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date callback posted to the main looper update the birthday label.
        shadowOf(Looper.getMainLooper()).idle();
        // Full years since the birthday; the label must start with that number and a space.
        int age = Period.between(LocalDate.of(2000, 1, 5), LocalDate.now()).getYears();
        assertTrue(text(page, R.id.birthday), text(page, R.id.birthday).startsWith(age + " "));

        page.findViewById(R.id.page_back).performClick();
        // Leaving by page_back sets RESULT_OK and updates the in-memory nickname at once, while
        // the server's copy is polled for.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("Neo", UserInfo.MINE.profile.nickname);
        await("profile saved on the server", () -> {
            JsonObject p = profile(me.userId);
            // Female is expected to reach the server as gd 1.
            return p.has("nick") && p.get("nick").getAsString().equals("Neo") && p.get("sg").getAsString().equals("Hello there")
                    && p.get("gd").getAsInt() == 1 && p.get("bday").getAsString().equals("2000-01-05");
        });
    }

    /** A gallery pick goes through the crop step; the cropped file shows at once, is uploaded and becomes the avatar. */
    @Test
    public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
        UserInfo me = TestSupport.signIn();
        ProfileActivity page = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(page);
        // A 64-pixel image under the app's external files folder, later handed back as the
        // gallery's pick.
        File picked = image(new File(app.getExternalFilesDir(null), "picked.png"), 64);

        // first a picker answering without an image, then a pick whose provider finds no row for it:
        // nothing to crop
        page.findViewById(R.id.label_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        // An answer with no data URI must start no crop.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertNull(shadow.getNextStartedActivityForResult());
        Uri gone = Uri.parse("content://media/external/images/media/404");
        RoboCursor empty = new RoboCursor();
        // The URI is answered with a cursor that has the DATA column but no rows, so looking up
        // the picked image's file finds nothing and no crop starts.
        empty.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        empty.setResults(new Object[0][]);
        shadowOf(app.getContentResolver()).setCursor(gone, empty);
        page.findViewById(R.id.label_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(shadow.getNextStartedActivityForResult());

        page.findViewById(R.id.label_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_gallery).performClick();
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The third pick answers with a file URI, which leads on to the crop step.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        // The test writes the 32-pixel result itself where the crop request's EXTRA_OUTPUT points,
        // as a crop app would.
        File cropped = image(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 32);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The preview is decoded from the cropped file: width 32, and pixel (5, 7) equal to the
        // one ImageIO reads from it.
        Bitmap preview = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.avatar)).getDrawable()).getBitmap();
        assertEquals(32, preview.getWidth());
        assertEquals(ImageIO.read(cropped).getRGB(5, 7), preview.getPixel(5, 7));

        await("avatar uploaded", () -> app.getString(R.string.avatar_update_success).equals(ShadowToast.getTextOfLatestToast()));
        String url = UserInfo.MINE.profile.avatar;
        // The avatar URL must serve exactly the cropped bytes, and the server's avurl must hold
        // that same URL.
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), download(url));
        assertEquals(url, profile(me.userId).get("avurl").getAsString());
    }

    /**
     * A camera photo whose screen is recreated (rotated) meanwhile goes on to the crop step, and a crop
     * across a recreation is uploaded.
     */
    @Test
    public void cameraPhotoAndCropSurviveRecreation() throws Exception {
        TestSupport.signIn();
        // Registered under the media store's authority so the camera path's call to that provider
        // gets an answer.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        ActivityController<ProfileActivity> page = Robolectric.buildActivity(ProfileActivity.class).setup();
        page.get().findViewById(R.id.label_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written where the camera intent's EXTRA_OUTPUT points, before the screen is
        // recreated.
        File photo = image(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 48);
        // recreate replaces the activity; the new instance gets the camera result and must still
        // know the photo's path to build the crop request.
        page.recreate();
        // The camera answers with no data intent; the file at EXTRA_OUTPUT is all it leaves.
        shadowOf(page.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(page.get()).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(photo), crop.intent.getData());

        File cropped = image(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 32);
        // A second recreation lies between the crop request and its answer, so the crop's output
        // path must survive as well.
        page.recreate();
        shadowOf(page.get()).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        await("avatar uploaded", () -> app.getString(R.string.avatar_update_success).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(cropped.toPath()), download(UserInfo.MINE.profile.avatar));
    }

    /** The device's media store as far as a camera intent needs it: a scanned file keeps its file URI. */
    public static class MediaStand extends ContentProvider {
        /**
         * Takes arg as a file path and answers with that file's URI under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider count as started.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // query, getType and insert answer null, and delete and update answer 0: only call is
            // answered with data.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Casts the view to TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
