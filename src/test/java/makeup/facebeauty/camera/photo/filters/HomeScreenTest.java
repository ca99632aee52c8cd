/*
 * Tests the home screen under Robolectric: what starting it prepares, and how the gallery, camera
 * and share entries hand a photo path to the editor. They also check how the storage permission is
 * requested, and the toasts shown when no app can take a request. AsyncTasks go to a paused
 * executor, so background work runs only when a test calls runAll, and external storage reports as
 * mounted. Each entry test ends with assertOpensEditorWith, which reads the next plain started
 * activity after the result is delivered.
 */
package makeup.facebeauty.camera.photo.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elvalia.beautylib.MainEditingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import makeup.facebeauty.camera.photo.filters.mainAct.MainActivity;
import makeup.facebeauty.camera.photo.filters.supportApp.FullAdsManage;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Queued AsyncTask work waits here until runAll is called.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void setUp() {
        // Set before any activity is built, so tasks it starts wait on the paused executor instead
        // of running at once.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Grants WRITE_EXTERNAL_STORAGE only when asked, then creates, starts and resumes the activity
     * through setup.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Writes a blank 40 by 30 JPEG at quality 90, first creating any missing parent folders, and
     * returns the same file.
     */
    static File writePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * MAX_SIZE is read with a default of 0, so a missing extra fails the last check just as a zero
     * value would.
     */
    private static void assertOpensEditorWith(Activity home, String path) {
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(MainEditingActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("selectedImagePath"));
        assertTrue(edit.getIntExtra("MAX_SIZE", 0) > 0);
    }

    @Test
    public void startCopiesTheFaceModelAndPreparesTheInterstitial() {
        MainActivity home = start(true);
        // The model file and the field checks below are only looked at after the queued background
        // work has run.
        background.runAll();
        File model = new File(home.getExternalFilesDir(null), "sp1.dat");
        assertTrue(model.exists());
        assertEquals(model.getAbsolutePath(), MainEditingActivity.mDatFilePath);
        assertNotNull(FullAdsManage.interstitialAd);
        assertNotNull(home.findViewById(R.id.btnGallery));
    }

    @Test
    public void galleryPickOpensTheEditorWithThePhoto() throws Exception {
        MainActivity home = start(true);
        home.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(102, pick.requestCode);

        // The picked image is a real MediaStore row with data written to it, and its DATA column
        // gives the file path the editor must receive.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri picked = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = home.getContentResolver().openOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String path;
        try (Cursor cursor = home.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // The result carries only the content URI, so the home screen has to resolve it to the
        // path read above.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertOpensEditorWith(home, path);
    }

    @Test
    public void cameraPhotoOpensTheEditor() throws Exception {
        MainActivity home = start(true);
        home.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(51, capture.requestCode);
        // The capture intent must name pic.jpg in external storage; the test then writes that file
        // and delivers a result with no data intent, so the path can only come from the screen's
        // own output choice.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(Environment.getExternalStorageDirectory(), "pic.jpg");
        assertEquals(photo.getAbsolutePath(), output.getPath());

        writePhoto(photo);
        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertOpensEditorWith(home, photo.getAbsolutePath());
    }

    @Test
    public void sharedImageOpensTheEditor() throws Exception {
        File photo = writePhoto(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg"));
        // A file URI shared through ACTION_SEND is passed as the launching intent and must open
        // the editor during setup, with no click.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        MainActivity home = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        assertOpensEditorWith(home, photo.getAbsolutePath());
    }

    @Test
    public void missingPermissionIsRequestedAndExplainedAfterARefusal() {
        MainActivity home = start(false);
        home.findViewById(R.id.btnGallery).performClick();
        // Without the grant, a gallery click only asks for the permission, under the gallery's
        // request code 102.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Once a rationale is due, a camera click first shows an explanation dialog; its positive
        // button, after the main looper runs, asks again under 51.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        home.findViewById(R.id.btnCamera).performClick();
        AlertDialog education = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(education.isShowing());
        education.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant for code 51 by hand must lead straight to the capture request,
        // under the same code.
        home.onRequestPermissionsResult(51, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(51, shadowOf(home).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void noGalleryOrCameraAppShowsAToast() {
        MainActivity home = start(true);
        // checkActivities(true) makes starting an intent that no activity resolves fail, as when
        // no gallery or camera app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.findViewById(R.id.btnGallery).performClick();
        assertEquals(home.getString(R.string.save_image_lib_no_gallery), ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.btnCamera).performClick();
        assertEquals(home.getString(R.string.photo_activity_no_camera), ShadowToast.getTextOfLatestToast());
    }
}
