/*
 * Robolectric checks of saving from the editor. save presses the save button, expects the saved
 * toast and a started share screen, and returns the path that screen receives. The tests check the
 * file's folder, name pattern, media scan and content, that a second save removes only this
 * session's earlier file, and both answers of the dialog shown on back.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.SharePhotosActivity;

@RunWith(RobolectricTestRunner.class)
public class EditorSaveTest {

    private final EditorTestSupport user = new EditorTestSupport();

    private File folder() {
        return new File(Environment.getExternalStorageDirectory() + user.editor.getString(R.string.app_folder));
    }

    // Taps save; the toast says so and the share screen opens with the saved file
    private String save() {
        user.click(R.id.button_save_image);
        assertEquals(user.editor.getString(R.string.txt_Saved), ShadowToast.getTextOfLatestToast());
        // Each save consumes one started intent from the shadow's queue, so back-to-back saves
        // each read their own.
        Intent share = shadowOf(user.editor).getNextStartedActivity();
        assertEquals(SharePhotosActivity.class.getName(), share.getComponent().getClassName());
        return share.getStringExtra("StringPath");
    }

    // The saved JPEG: the whole photo (480 x 600) as fitted to the view
    private static Bitmap decode(File file) {
        Bitmap jpeg = BitmapFactory.decodeFile(file.getPath());
        // 480 / 600 = 0.8, so any output size passes as long as the photo's shape is kept.
        assertEquals(0.8, jpeg.getWidth() / (double) jpeg.getHeight(), 0.01);
        return jpeg;
    }

    @Test
    public void saveWritesTheEditedPhotoAddsItToTheGalleryAndOpensTheShareScreen() throws Exception {
        MainEditingActivity editor = user.open(EditorTestSupport.drawFace());
        user.click(R.id.lin_auto);
        // The filter list's first child holds a row whose children are the filter items.
        ViewGroup filters = (ViewGroup) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.filter_recycler_view)).getChildAt(0)).getChildAt(0);
        filters.getChildAt(2).performClick(); // grayscale
        user.click(R.id.action_apply_auto);
        String path = save();

        File saved = new File(path);
        assertEquals(folder(), saved.getParentFile());
        // The name is app_file followed by digits and .jpg; the exact number is not checked.
        assertTrue(saved.getName(), saved.getName().matches("app_file\\d+\\.jpg"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        // The photo as the editor shows it, fitted to the view: the blue background is grey now
        Bitmap jpeg = decode(saved);
        // The editor's photo is scaled to the JPEG's size so the two can be compared pixel by
        // pixel.
        Bitmap shown = Bitmap.createScaledBitmap(editor.mBeautyView.filterBitmap, jpeg.getWidth(), jpeg.getHeight(), true);
        long difference = 0;
        for (int y = 0; y < jpeg.getHeight(); y++) {
            for (int x = 0; x < jpeg.getWidth(); x++) {
                // Shifts 0, 8 and 16 take blue, green and red; alpha is left out.
                for (int shift = 0; shift < 24; shift += 8) {
                    difference += Math.abs((jpeg.getPixel(x, y) >> shift & 255) - (shown.getPixel(x, y) >> shift & 255));
                }
            }
        }
        // The mean per-channel difference must stay under 4, which allows for JPEG loss.
        assertTrue(difference / (3.0 * jpeg.getWidth() * jpeg.getHeight()) < 4);
        int background = jpeg.getPixel(jpeg.getWidth() / 2, 5);
        // The top-middle pixel is background; red and blue both near 84 means the original 40 and
        // 160 were made equal, that is grey.
        assertTrue(Integer.toHexString(background), Math.abs(Color.red(background) - 84) < 4 && Math.abs(Color.blue(background) - 84) < 4);
    }

    @Test
    public void savingAgainDeletesOnlyThisSessionsPreviousSave() throws Exception {
        user.open(EditorTestSupport.drawFace());
        folder().mkdirs();
        File earlierSession = new File(folder(), "app_file1.jpg");
        // A one-byte file named like an earlier session's save, which must survive.
        Files.write(earlierSession.toPath(), new byte[]{1});
        String first = save();
        String second = save();
        assertNotEquals(first, second);
        // Only the earlier file and the second save remain, so the first save of this session was
        // deleted.
        assertEquals(new HashSet<>(Arrays.asList(earlierSession.getName(), new File(second).getName())),
                new HashSet<>(Arrays.asList(folder().list())));
    }

    @Test
    public void backWithNoToolOpenAsksNoLeavesAndYesSavesThenLeaves() throws Exception {
        MainEditingActivity editor = user.open(EditorTestSupport.drawFace());
        editor.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.tv_no).performClick();
        assertTrue(editor.isFinishing());
        // list returns null when the folder does not exist, so answering no wrote nothing.
        assertNull(folder().list());

        editor = user.open(EditorTestSupport.drawFace());
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        // The yes path needs settling before its toast and finish appear.
        user.settle();
        assertEquals(editor.getString(R.string.txt_Saved), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // Saving on the way out starts no share screen.
        assertNull(shadowOf(editor).getNextStartedActivity());
        String[] saved = folder().list();
        assertEquals(1, saved.length);
        decode(new File(folder(), saved[0]));
    }
}
