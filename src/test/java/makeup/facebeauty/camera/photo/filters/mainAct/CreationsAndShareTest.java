/*
 * Robolectric tests drive the home button, the gallery screen (MyCreationPhotosActivity) and the
 * share screen against real JPEG files written into the app's folder on emulated external storage.
 * setUp prepares storage and the folder before each test, photo writes a file there, and the
 * helpers cell, selected and shown walk the view tree to reach one grid item or image. The tests
 * check both the screens' views and GlobalsApp.IMAGEALLARY, the path list the gallery fills, which
 * they read directly.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import makeup.facebeauty.camera.photo.filters.R;
import makeup.facebeauty.camera.photo.filters.supportApp.GlobalsApp;

@RunWith(RobolectricTestRunner.class)
public class CreationsAndShareTest {

    private File folder;

    @Before
    public void setUp() {
        // Set before any activity is built, so every AsyncTask the activities start runs on this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // Storage is mounted and readable by default, as for a user who already allowed it; the
        // late-grant test revokes the permission itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The app_folder string is appended to the storage root with no separator added; mkdirs
        // does nothing when the folder already exists.
        folder = new File(Environment.getExternalStorageDirectory().getPath()
                + RuntimeEnvironment.getApplication().getString(R.string.app_folder));
        folder.mkdirs();
    }

    /**
     * Writes a 40x30 bitmap of one colour as a JPEG at quality 95. JPEG is lossy, so the tests
     * check that a channel is above 240 rather than equal to 255.
     */
    private File photo(String name, int color) throws Exception {
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static MyCreationPhotosActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume to a visible window; a null
        // intent is allowed and used by several tests.
        return Robolectric.buildActivity(MyCreationPhotosActivity.class, intent).setup().get();
    }

    // Cell i of the grid (rows of three cells)
    private static View cell(MyCreationPhotosActivity creations, int i) {
        // Relies on the grid's view tree: photosGridView holds a scroller, whose LinearLayout
        // holds one row per three cells. For example, i = 4 gives row 4 / 3 = 1 and cell 4 % 3 =
        // 1.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) creations.findViewById(R.id.photosGridView)).getChildAt(0)).getChildAt(0);
        return ((ViewGroup) rows.getChildAt(i / 3)).getChildAt(i % 3);
    }

    private static boolean selected(MyCreationPhotosActivity creations, int i) {
        // Selection shows only as the vSelected overlay's visibility, so that is what the tests
        // read.
        return cell(creations, i).findViewById(R.id.vSelected).getVisibility() == View.VISIBLE;
    }

    private static Bitmap shown(View view, int id) {
        // Throws ClassCastException if the ImageView holds anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void shareScreenShowsThePhotoAndSendsItsFile() throws Exception {
        File file = photo("app_file100.jpg", Color.RED);
        SharePhotosActivity share = Robolectric.buildActivity(SharePhotosActivity.class,
                new Intent().putExtra("StringPath", file.getPath())).setup().get();
        // The width of 40 shows the whole photo was loaded unscaled, and (20, 15) is its centre
        // pixel.
        Bitmap bitmap = shown(share.getWindow().getDecorView(), R.id.ivSharePhoto);
        assertEquals(40, bitmap.getWidth());
        assertTrue(Color.red(bitmap.getPixel(20, 15)) > 240);

        share.findViewById(R.id.btnShare).performClick();
        // Share wraps an ACTION_SEND intent in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
        share.onBackPressed();
        assertTrue(share.isFinishing());
    }

    @Test
    public void myCreationsFromHomeShowsTheSavedPhotosNewestFirstAndATapOpensOne() throws Exception {
        // Files are written in the order 100, 300, 200, so the expected order newest, middle,
        // oldest follows the numbers in the names, not the order of writing.
        File oldest = photo("app_file100.jpg", Color.RED);
        File newest = photo("app_file300.jpg", Color.GREEN);
        File middle = photo("app_file200.jpg", Color.BLUE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.btnMyCreation).performClick();
        // The intent the home screen started is passed to open, so the gallery gets exactly what
        // home sent.
        MyCreationPhotosActivity creations = open(shadowOf(home).getNextStartedActivity());

        assertEquals(View.GONE, creations.findViewById(R.id.novideoimage).getVisibility());
        assertEquals(Arrays.asList(newest.getPath(), middle.getPath(), oldest.getPath()), GlobalsApp.IMAGEALLARY);
        // Cell 0 holds the green photo, app_file300, which is first in the list.
        assertTrue(Color.green(shown(cell(creations, 0), R.id.ivCreation).getPixel(5, 4)) > 240);
        cell(creations, 1).performClick();
        // Cell 1 is the middle photo, so a tap opens the share screen with its path.
        assertEquals(middle.getPath(), shadowOf(creations).getNextStartedActivity().getStringExtra("StringPath"));
    }

    @Test
    public void myCreationsShowsThePhotosOnceStorageIsGrantedLate() throws Exception {
        File saved = photo("app_file100.jpg", Color.RED);
        // Cleared first, so a list left over from an earlier load cannot satisfy the last
        // assertion.
        GlobalsApp.IMAGEALLARY.clear();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCreationPhotosActivity creations = open(null);
        assertEquals(View.VISIBLE, creations.findViewById(R.id.novideoimage).getVisibility());

        // The activity asked for the permission when it was created. The test replays the answer
        // with the same request code and permissions, granting it first so the reload can read the
        // folder.
        ShadowActivity.PermissionsRequest asked = shadowOf(creations).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        creations.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, creations.findViewById(R.id.novideoimage).getVisibility());
        assertEquals(Arrays.asList(saved.getPath()), GlobalsApp.IMAGEALLARY);
    }

    @Test
    public void longPressSelectsTapsToggleDeleteRemovesOnlyTheSelectedAndCloseLeavesSelection() throws Exception {
        File a = photo("app_file100.jpg", Color.RED);
        File b = photo("app_file200.jpg", Color.GREEN);
        File c = photo("app_file300.jpg", Color.BLUE); // the grid: c, b, a
        MyCreationPhotosActivity creations = open(null);
        assertEquals(View.GONE, creations.mFabDelete.getVisibility());

        // A long press enters selection mode and selects that cell (cell 1, b), as the assertion
        // below confirms.
        cell(creations, 1).performLongClick();
        assertEquals(View.VISIBLE, creations.mIvClose.getVisibility());
        assertEquals(View.VISIBLE, creations.mFabDelete.getVisibility());
        // In selection mode a tap toggles a cell instead of opening it, so no activity is started.
        cell(creations, 0).performClick();
        assertTrue(selected(creations, 0));
        cell(creations, 0).performClick();
        assertFalse(selected(creations, 0));
        assertTrue(selected(creations, 1));
        assertNull(shadowOf(creations).getNextStartedActivity());

        // Only b is selected, so only b is deleted from disk and from the list. The first row
        // shrinks to two cells, and selection mode ends.
        creations.mFabDelete.performClick();
        assertTrue(a.exists() && !b.exists() && c.exists());
        assertEquals(Arrays.asList(c.getPath(), a.getPath()), GlobalsApp.IMAGEALLARY);
        assertEquals(2, ((ViewGroup) cell(creations, 0).getParent()).getChildCount());
        assertFalse(selected(creations, 0) || selected(creations, 1));
        assertEquals(View.GONE, creations.mFabDelete.getVisibility());

        cell(creations, 0).performLongClick();
        // Close leaves selection mode: the close icon becomes INVISIBLE (not GONE) and taps open
        // photos again.
        creations.mIvClose.performClick();
        assertFalse(selected(creations, 0));
        assertEquals(View.INVISIBLE, creations.mIvClose.getVisibility());
        assertEquals(View.GONE, creations.mFabDelete.getVisibility());
        cell(creations, 0).performClick();
        assertEquals(c.getPath(), shadowOf(creations).getNextStartedActivity().getStringExtra("StringPath"));
    }

    @Test
    public void aFolderWithoutImagesShowsTheNoImageTextAndBackLeaves() throws Exception {
        // A file that is not an image does not count as a photo, so the folder is treated as
        // empty.
        new File(folder, "notes.txt").createNewFile();
        MyCreationPhotosActivity creations = open(null);
        assertTrue(GlobalsApp.IMAGEALLARY.isEmpty());
        assertEquals(View.VISIBLE, creations.findViewById(R.id.novideoimage).getVisibility());
        assertEquals(View.GONE, creations.findViewById(R.id.photosGridView).getVisibility());
        creations.findViewById(R.id.icBack).performClick();
        assertTrue(creations.isFinishing());
    }
}
