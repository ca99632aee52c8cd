/*
 * Robolectric checks of the acne tool on the drawn test face with one small dark spot added.
 * openWithASpot paints the spot, opens the editor and presses the acne button, and spot measures
 * the mean brightness of a square inside that spot on the shown photo. The tests cover the panel
 * state on opening, automatic removal through the seek bar followed by apply, and manual taps.
 * Each tap maps photo coordinates through the view's matrix to screen coordinates, sends a down
 * and an up, and lets background work finish before heals are counted.
 */
package com.elvalia.beautylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import makeup.face.beautycamera.photoeditor.R;

@RunWith(RobolectricTestRunner.class)
public class AcneTest {

    private final EditorTestSupport user = new EditorTestSupport();
    private static final float SPOT_X = 170, SPOT_Y = 380;
    /**
     * The 4 x 4 square (168..172, 378..382) lies inside the radius-4 spot, since its corners are
     * only about 2.83 from the centre, so it reads the spot alone and not the skin around it.
     */
    private static final RectF SPOT = new RectF(SPOT_X - 2, SPOT_Y - 2, SPOT_X + 2, SPOT_Y + 2);

    private MainEditingActivity openWithASpot() throws Exception {
        Bitmap face = EditorTestSupport.drawFace();
        Paint paint = new Paint();
        // The spot's mean brightness is (90 + 50 + 40) / 3 = 60 against about 179 for the skin, so
        // healing shows as a large rise.
        paint.setColor(Color.rgb(90, 50, 40));
        new Canvas(face).drawCircle(SPOT_X, SPOT_Y, 4, paint);
        MainEditingActivity editor = user.open(face);
        user.click(R.id.btn_acne);
        return editor;
    }

    private double spot(MainEditingActivity editor) {
        return EditorTestSupport.brightness(editor.mBeautyView.filterBitmap, SPOT);
    }

    @Test
    public void theAcneButtonOpensTheAcnePanelInManualMode() throws Exception {
        MainEditingActivity editor = openWithASpot();
        assertEquals(MainEditingActivity.BEAUTY_MODE.ACNE, editor.mBeautyMode);
        assertEquals(0, editor.mViewFlipper.getDisplayedChild());
        assertEquals(View.VISIBLE, editor.mAutoManualContainer.getVisibility());
        assertEquals(View.VISIBLE, editor.mCustomContainer.getVisibility());
        // The panel opens with the custom controls shown and the seek bar hidden, and the view
        // starts in manual mode.
        assertEquals(View.INVISIBLE, editor.mSeekbarContainer.getVisibility());
        assertTrue(editor.mBeautyView.isManual);
    }

    @Test
    public void automaticRemovalLightensADarkSpotAndApplyKeepsIt() throws Exception {
        MainEditingActivity editor = openWithASpot();
        user.click(R.id.panel_auto);
        double before = spot(editor);
        // (5, 5)-(40, 40) is plain blue background outside the face oval, which starts at x 90, so
        // it must not change.
        double background = EditorTestSupport.brightness(editor.mBeautyView.filterBitmap, new RectF(5, 5, 40, 40));
        // Releasing the custom seek bar at 25 is what runs the automatic removal in auto mode.
        user.release(R.id.custom_seekbar, 25);
        assertTrue(spot(editor) > before + 20);
        assertEquals(background, EditorTestSupport.brightness(editor.mBeautyView.filterBitmap, new RectF(5, 5, 40, 40)), 0.5);
        user.click(R.id.action_apply);
        // Apply must carry the healed spot into the saved session, not just the shown photo.
        assertTrue(EditorTestSupport.brightness(editor.mBeautyView.savedSessionBitmap, SPOT) > before + 20);
    }

    // A tap in manual mode at the given point of the photo
    private void tap(MainEditingActivity editor, float x, float y) {
        float[] onScreen = {x, y};
        // Touch events are in view coordinates, so the photo point is placed on screen by the same
        // matrix the view draws with.
        editor.mBeautyView.matrixBitmap.mapPoints(onScreen);
        long now = SystemClock.uptimeMillis();
        editor.mBeautyView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, onScreen[0], onScreen[1], 0));
        editor.mBeautyView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, onScreen[0], onScreen[1], 0));
        // Heals are counted only after settling, because the work a tap starts may run in the
        // background.
        user.settle();
    }

    @Test
    public void aTapAtThePhotoBorderHealsWhatFitsAndATapOutsideHealsNothing() throws Exception {
        MainEditingActivity editor = openWithASpot();
        // The point (2, 2) is near the photo's corner, so part of the heal area falls outside it,
        // yet one heal is still recorded.
        tap(editor, 2, 2);
        assertEquals(1, editor.mBeautyView.mHeals.size());
        // A point fully outside the photo adds no heal, so the count stays 1.
        tap(editor, -30, -30);
        assertEquals(1, editor.mBeautyView.mHeals.size());
    }

    @Test
    public void aTapHealsTheSpotAndUndoBringsItBack() throws Exception {
        MainEditingActivity editor = openWithASpot();
        double before = spot(editor);
        tap(editor, SPOT_X, SPOT_Y);
        assertEquals(1, editor.mBeautyView.mHeals.size());
        // A direct tap must lift the spot by more than 40, twice the margin asked of automatic
        // removal.
        assertTrue(spot(editor) > before + 40);
        // the shown photo is the healed session with no ring, and the view draws it with no magnifier inset
        assertTrue(editor.mBeautyView.filterBitmap.sameAs(editor.mBeautyView.acneSessionBitmap2));
        View view = editor.mBeautyView;
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Both bitmaps start blank, so after drawing they can match only if the view draws the
        // photo through its matrix and nothing else.
        Bitmap photo = shown.copy(Bitmap.Config.ARGB_8888, true);
        view.draw(new Canvas(shown));
        new Canvas(photo).drawBitmap(editor.mBeautyView.filterBitmap, editor.mBeautyView.matrixBitmap, editor.mBeautyView.paintBtm);
        assertTrue(shown.sameAs(photo));

        user.click(R.id.undo);
        assertEquals(0, editor.mBeautyView.mHeals.size());
        // Undo removes the heal and brings the spot back to within 3 of its first brightness.
        assertEquals(before, spot(editor), 3);
    }
}
