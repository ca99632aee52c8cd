/*
 * Robolectric checks of the editor's other tools: filters, auto retouch, apply, cancel and back,
 * compare, reset, and rotation, flips and pinch zoom. openTheEditor registers a 250 ms length for
 * the burst sound so the shadow player can play it, records every player created, and opens the
 * editor on the drawn face. Helpers gather the filter items, read pixel blocks, measure grain as
 * neighbour differences, compare the view's drawing with a bitmap placed by its matrix, and build
 * single-finger and two-finger touch events.
 */
package com.elvalia.beautylib;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elvalia.lyrebirdlibrary.EffectFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.supportApp.SharedPrefHelperApp;

@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {

    /**
     * CHEEK covers x 156..204, y 316..364, a grainy skin patch on the left cheek.
     */
    private static final RectF CHEEK = EditorTestSupport.part(0.3f, 0.6f, 0.08f, 0.06f);
    private final EditorTestSupport user = new EditorTestSupport();
    private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
    private MainEditingActivity editor;
    private MainEditingActivity.BeautyView view;

    @Before
    public void openTheEditor() throws Exception {
        String sound = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.anim_sound;
        // A 250 ms duration with no preparation delay, so settling can play the sound through to
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(250, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        editor = user.open(EditorTestSupport.drawFace());
        view = editor.mBeautyView;
    }

    @Test
    public void tappingFilterNShowsThePhotoThroughFilterN() {
        user.click(R.id.lin_auto);
        List<View> items = filterItems();
        assertEquals(33, items.size());
        Set<List<Integer>> looks = new HashSet<>();
        for (int n = 0; n < items.size(); n++) {
            items.get(n).performClick();
            // The test expects setFilter to change the copy it is given into filter n's result.
            Bitmap expected = copy(editor.mSourceBitmap);
            EffectFragment.setFilter(n, expected);
            assertTrue("filter " + n, view.filterBitmap.sameAs(expected));
            // The three samples fall on the background, on skin between the eyes and on the lips.
            looks.add(Arrays.asList(view.filterBitmap.getPixel(10, 10), view.filterBitmap.getPixel(240, 250), view.filterBitmap.getPixel(240, 412)));
        }
        assertEquals(33, looks.size());  // entry 0 is the photo itself, each other one differs from it and from the rest
        // Trying filters never touches sessionBitmap, which stays the source photo.
        assertTrue(view.sessionBitmap.sameAs(editor.mSourceBitmap));
    }

    @Test
    public void autoRetouchSmoothsOnlyTheFaceAndOnlyTheFirstReleaseBurstsWithASound() {
        // The top 60 rows are all background, since the face starts at y 100.
        RectF sky = new RectF(0, 0, EditorTestSupport.WIDTH, 60);
        double grain = roughness(CHEEK);
        int[] skyBefore = pixels(view.filterBitmap, sky);
        List<View> bursts = new ArrayList<>();
        ((ViewGroup) editor.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                bursts.add(child);
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        user.click(R.id.lin_auto);
        // Child 3 of the flipper is the auto panel.
        assertEquals(3, editor.mViewFlipper.getDisplayedChild());
        user.release(R.id.auto_seekbar, 20);  // settling plays the burst and the sound to their end, then releases it
        // The cheek's grain must drop to less than half.
        assertTrue(roughness(CHEEK) < grain / 2);
        // The sky must stay pixel for pixel the same.
        assertArrayEquals(skyBefore, pixels(view.filterBitmap, sky));
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.END, sounds.get(0).getState());
        assertEquals(1, bursts.size());
        assertNull(bursts.get(0).getParent());
        // A second release plays no new sound and adds no new burst.
        user.release(R.id.auto_seekbar, 25);
        assertEquals(1, sounds.size());
        assertEquals(1, bursts.size());
    }

    @Test
    public void autoReleasedWhileTheFaceIsBeingPreparedAgainIsDrawnWhenReady() {
        double grain = roughness(CHEEK);
        // performClick is called without settle, so the face preparation stays queued.
        editor.findViewById(R.id.button_save_reset).performClick();  // prepares the face again
        editor.findViewById(R.id.lin_auto).performClick();
        // Detection is still pending while the preparation has not run.
        assertTrue(editor.isBeautyDetecting);
        user.release(R.id.auto_seekbar, 20);
        // After settling, detection is done, its dialog is closed and the retouch has been drawn.
        assertFalse(editor.isBeautyDetecting || editor.mAutoBeautyDialog.isShowing());
        assertTrue(roughness(CHEEK) < grain / 2);
        assertEquals(1, sounds.size());
    }

    @Test
    public void everyApplyPassesTheAdCheckIsCountedAndBecomesTheSavedSession() {
        SharedPrefHelperApp prefs = SharedPrefHelperApp.getInstance();
        int clicks = prefs.getInt("PREF_ON_EDITING_CLICKS", 0);
        for (int i = 1; i <= 2; i++) {  // two clicks in a row: one of them is where a loaded ad would show
            user.click(R.id.btn_skin);
            user.release(R.id.seekbar, 10 * i);
            Bitmap edit = copy(view.sessionBitmap);
            // Before apply, the edit differs from the saved session.
            assertFalse(edit.sameAs(view.savedSessionBitmap));
            user.click(R.id.action_apply);
            // Each apply adds one to the stored click count.
            assertEquals(clicks + i, prefs.getInt("PREF_ON_EDITING_CLICKS", 0));
            assertEquals(MainEditingActivity.BEAUTY_MODE.APPLY, editor.mBeautyMode);
            assertTrue(view.savedSessionBitmap.sameAs(edit) && view.filterBitmap.sameAs(edit));
        }
    }

    @Test
    public void cancelAndBackWithAToolOpenRestoreTheSavedSessionAndFilter() {
        user.click(R.id.lin_auto);
        filterItems().get(5).performClick();
        user.click(R.id.action_apply_auto);
        Bitmap saved = copy(view.filterBitmap);
        assertFalse(saved.sameAs(editor.mSourceBitmap));

        user.click(R.id.btn_skin);
        user.release(R.id.seekbar, 20);
        assertFalse(view.filterBitmap.sameAs(saved));
        user.click(R.id.action_cancel);
        // Cancel puts back the filtered photo saved by the earlier apply and leaves sessionBitmap
        // as the source.
        assertTrue(view.filterBitmap.sameAs(saved) && view.sessionBitmap.sameAs(editor.mSourceBitmap));

        user.click(R.id.lin_auto);
        filterItems().get(9).performClick();
        user.release(R.id.auto_seekbar, 20);
        assertFalse(view.filterBitmap.sameAs(saved));
        editor.onBackPressed();
        user.settle();
        // Back restores filter 5, the photo saved with it, and flipper child 4.
        assertEquals(5, editor.selectedFilterIndex);
        assertTrue(view.filterBitmap.sameAs(saved) && view.sessionBitmap.sameAs(editor.mSourceBitmap));
        assertEquals(4, editor.mViewFlipper.getDisplayedChild());
    }

    @Test
    public void holdingCompareShowsTheOriginalAfterApplyButTheSavedSessionWhileAToolIsOpen() {
        View compare = editor.findViewById(R.id.button_compare);
        user.click(R.id.btn_skin);
        user.release(R.id.seekbar, 20);
        user.click(R.id.action_apply);
        Bitmap applied = copy(view.filterBitmap);
        // After apply, holding compare shows the source photo, and releasing shows the applied
        // one.
        assertTrue(shows(compare, ACTION_DOWN, editor.mSourceBitmap));
        assertTrue(shows(compare, ACTION_UP, applied));

        user.click(R.id.btn_skin);
        user.release(R.id.seekbar, 25);
        Bitmap edit = copy(view.filterBitmap);
        // With a tool open, holding compare shows the saved session, not the source.
        assertTrue(shows(compare, ACTION_DOWN, applied));
        assertTrue(shows(compare, ACTION_UP, edit));
    }

    @Test
    public void resetBringsBackTheOriginalPhotoNoFilterAndNoToolProgress() {
        user.click(R.id.lin_auto);
        filterItems().get(7).performClick();
        user.click(R.id.action_apply_auto);
        user.click(R.id.btn_brighten);
        user.release(R.id.seekbar, 20);
        user.click(R.id.action_apply);
        user.click(R.id.btn_brighten);
        // Reopening the tool shows the last applied progress, 20.
        assertEquals(20, editor.mBeautySeekbar.getProgress());

        user.click(R.id.button_save_reset);
        for (Bitmap b : new Bitmap[]{view.savedSessionBitmap, view.sessionBitmap, view.filterBitmap}) {
            assertTrue(b.sameAs(editor.mSourceBitmap));
        }
        Bundle state = new Bundle();
        editor.onSaveInstanceState(state);
        assertEquals(0, editor.selectedFilterIndex);
        // The reset filter index is also what is stored in saved instance state.
        assertEquals(0, state.getInt("savedFilterIndex"));
        user.click(R.id.btn_brighten);
        assertEquals(0, editor.mBeautySeekbar.getProgress());
    }

    @Test
    public void rotateFlipAndResetViewTurnThePhotoAboutItsCentreAndPinchZoomsWithinBounds() {
        Matrix fitted = new Matrix(view.matrixBitmap);
        float[] centre = map(EditorTestSupport.WIDTH / 2f, EditorTestSupport.HEIGHT / 2f);
        user.click(R.id.btn_straighten_rotate_right);
        assertAxes(0, 1, -1, 0);  // the photo's x axis now points down
        user.click(R.id.btn_straighten_rotate_left);
        assertAxes(1, 0, 0, 1);
        user.click(R.id.button_straighten_flip_horizontal);
        assertAxes(-1, 0, 0, 1);
        user.click(R.id.straighten_flip_vertical);
        assertAxes(-1, 0, 0, -1);
        // After a rotate, its reverse and both flips, the photo's centre still maps to the same
        // screen point.
        assertArrayEquals(centre, map(EditorTestSupport.WIDTH / 2f, EditorTestSupport.HEIGHT / 2f), 0.01f);
        user.click(R.id.edit_reset);
        // Matrix equality requires edit_reset to restore the fitted matrix exactly.
        assertEquals(fitted, view.matrixBitmap);

        user.click(R.id.btn_acne);  // the view takes touches once the acne panel has been opened
        // mapRadius(1) is the matrix's scale factor.
        float fit = fitted.mapRadius(1);
        // Pinching inward from 400 to 200 apart would shrink the photo, but the scale stays at the
        // fitted size.
        pinch(400, 200);
        assertEquals(fit, view.matrixBitmap.mapRadius(1), 1e-4f);
        pinch(200, 600);
        // Tripling the finger spread must more than double the scale.
        assertTrue(view.matrixBitmap.mapRadius(1) > 2 * fit);
    }

    private List<View> filterItems() {
        return clickable(editor.findViewById(R.id.filter_recycler_view), new ArrayList<>());
    }

    /**
     * Collects the outermost views that have click listeners, without looking inside them, in
     * layout order.
     */
    private static List<View> clickable(View v, List<View> found) {
        if (v.hasOnClickListeners()) {
            found.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clickable(((ViewGroup) v).getChildAt(i), found);
            }
        }
        return found;
    }

    private static Bitmap copy(Bitmap b) {
        return b.copy(ARGB_8888, true);
    }

    private static int[] pixels(Bitmap b, RectF r) {
        // The rectangle must lie inside the bitmap and have whole-pixel edges.
        int[] p = new int[(int) (r.width() * r.height())];
        b.getPixels(p, 0, (int) r.width(), (int) r.left, (int) r.top, (int) r.width(), (int) r.height());
        return p;
    }

    // Mean difference of the green channel between neighbouring pixels of the shown photo
    private double roughness(RectF r) {
        int[] p = pixels(view.filterBitmap, r);
        double sum = 0;
        // Pixels are taken in row order, so each row's first pixel is compared with the end of the
        // row above.
        for (int i = 1; i < p.length; i++) {
            sum += Math.abs(((p[i] >> 8) & 0xFF) - ((p[i - 1] >> 8) & 0xFF));
        }
        // Dividing by the pixel count gives the mean; a 48 x 48 patch has 2304 pixels.
        return sum / p.length;
    }

    // Touches the button, then tells whether the editor's view shows the bitmap placed by its matrix
    private boolean shows(View button, int action, Bitmap bitmap) {
        // The button gets a bare down or up at (5, 5), as a finger pressing or lifting.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        user.settle();
        // expected starts as a blank copy of the blank shot, so only the placed bitmap can make
        // them differ.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), ARGB_8888), expected = copy(shot);
        view.draw(new Canvas(shot));
        new Canvas(expected).drawBitmap(bitmap, view.matrixBitmap, view.paintBtm);
        return shot.sameAs(expected);
    }

    private float[] map(float x, float y) {
        float[] p = {x, y};
        view.matrixBitmap.mapPoints(p);
        return p;
    }

    // Where the photo's x and y axes point on screen
    private void assertAxes(float xx, float xy, float yx, float yy) {
        float[] axes = {1, 0, 0, 1};
        view.matrixBitmap.mapVectors(axes);
        // Each axis is divided by the x axis's length, so a uniform scale reduces to unit vectors.
        float s = (float) Math.hypot(axes[0], axes[1]);
        assertArrayEquals(new float[]{xx, xy, yx, yy}, new float[]{axes[0] / s, axes[1] / s, axes[2] / s, axes[3] / s}, 1e-4f);
    }

    // Two fingers on a line through the view's centre, moving from one distance apart to the other
    private void pinch(float from, float to) {
        // The first finger goes down where fingers places pointer 0, half the spread left of
        // centre.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, view.getWidth() / 2f - from / 2, 100, 0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from));
        for (int i = 1; i <= 10; i++) {
            // Ten even steps; from 400 to 200 the spread goes 380, 360, and so on down to 200.
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, from + (to - from) * i / 10));
        }
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to));
        user.settle();
    }

    private MotionEvent fingers(int action, float apart) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            // Pointer 0 sits apart / 2 left of the view's centre and pointer 1 the same distance
            // right.
            at[i].x = view.getWidth() / 2f + (i - 0.5f) * apart;
            at[i].y = 100;
            at[i].pressure = at[i].size = 1;
        }
        // Two pointers with ids 0 and 1, precision 1, marked as coming from a touchscreen.
        return MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1}, at, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
