/*
 * Robolectric checks of the colour tools: lips, eye colour, foundation and blush. open draws hair,
 * pale lips over white teeth and eye whites with offset irises on the test face, keeps a copy of
 * the photo as the editor holds it, then presses the tool's button. Swatches are found by walking
 * the colour list's views, and each region is judged by the Euclidean distance between its mean
 * RGB before and after. The last test calls the soft-light blend directly on fixed pixels.
 */
package com.elvalia.beautylib;

import static com.elvalia.beautylib.EditorTestSupport.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;

// Jobs 16-19: a colour tool's button opens the colour panel, a tap on a swatch colours the tool's area at once,
// the seek bar sets the strength.
@RunWith(RobolectricTestRunner.class)
public class ColorToolsTest {

    private final EditorTestSupport user = new EditorTestSupport();
    /**
     * FACE is 300 x 400 from (90, 100), so LIPS covers x 216..264, y 420.8..427.2 inside the lip
     * oval, and TEETH covers y 410.4..413.6 inside the white strip drawn at 408.8..416.
     */
    private static final RectF LIPS = part(0.5f, 0.81f, 0.08f, 0.008f), TEETH = part(0.5f, 0.78f, 0.04f, 0.004f);
    /**
     * IRIS_L is the 12 x 12 square around (171, 252), the centre of the radius-11 iris drawn at
     * 0.30 - 0.03 of the face width.
     */
    private static final RectF IRIS_L = part(0.27f, 0.38f, 0.02f, 0.015f), IRIS_R = part(0.67f, 0.38f, 0.02f, 0.015f);
    /**
     * Centred at x 198, this square lies on the white between the iris edge at 182 and the eye
     * oval's edge at 207.
     */
    private static final RectF EYE_WHITE_L = part(0.36f, 0.38f, 0.015f, 0.01f);
    private static final RectF CHEEK_L = part(0.16f, 0.56f, 0.04f, 0.03f), CHEEK_R = part(0.84f, 0.56f, 0.04f, 0.03f);
    private static final RectF FOREHEAD = part(0.5f, 0.2f, 0.08f, 0.04f), BACKGROUND = new RectF(5, 5, 40, 40);
    /**
     * HAIR spans y 136..160 and FOREHEAD spans y 164..196, so the two do not overlap.
     */
    private static final RectF HAIR = part(0.3f, 0.12f, 0.1f, 0.03f);
    /**
     * Copied after the photo loads and before any tool opens; every change check compares against
     * it.
     */
    private Bitmap original;

    // The drawn face with dark brown hair over the forehead, bare lips parted on white teeth, and white eyes whose dark irises look to one side
    private MainEditingActivity open(int toolButton) throws Exception {
        Bitmap face = EditorTestSupport.drawFace();
        Canvas canvas = new Canvas(face);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(58, 42, 26));
        canvas.drawRect(HAIR, paint);
        paint.setColor(Color.rgb(205, 150, 150));
        canvas.drawOval(part(0.5f, 0.78f, 0.17f, 0.05f), paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(part(0.5f, 0.781f, 0.13f, 0.009f), paint);
        for (float x : new float[]{0.30f, 0.70f}) {
            paint.setColor(Color.rgb(235, 235, 230));
            canvas.drawOval(part(x, 0.38f, 0.09f, 0.035f), paint);
            paint.setColor(Color.rgb(70, 45, 30));
            RectF iris = part(x - 0.03f, 0.38f, 0, 0);
            canvas.drawCircle(iris.left, iris.top, 11, paint);
        }
        MainEditingActivity editor = user.open(face);
        // A read-only copy, so later edits to filterBitmap cannot alter the baseline.
        original = editor.mBeautyView.filterBitmap.copy(Bitmap.Config.ARGB_8888, false);
        user.click(toolButton);
        // The flipper's shown page must hold the colour list, which proves the button opened the
        // colour panel.
        assertNotNull(editor.mViewFlipper.getCurrentView().findViewById(R.id.color_recycler_view));
        return editor;
    }

    // the swatches as the colour list shows them, in order
    private List<ImageView> swatches() {
        List<ImageView> found = new ArrayList<>();
        collect(user.editor.findViewById(R.id.color_recycler_view), found);
        return found;
    }

    private static void collect(View view, List<ImageView> found) {
        // Depth-first with the parent before its children, in child order, so swatches come back
        // in the order the list lays them out.
        if (view instanceof ImageView) found.add((ImageView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private void pick(int index) {
        // settle lets the recolouring the click starts finish before anything is measured.
        swatches().get(index).performClick();
        user.settle();
    }

    // one swatch per palette colour, only the selected one carrying the stroke
    private void assertSwatches(int[] palette, int selected) {
        List<ImageView> swatches = swatches();
        assertEquals(palette.length, swatches.size());
        for (int i = 0; i < palette.length; i++) {
            // Each swatch shows its colour as a ColorDrawable background.
            assertEquals(palette[i], ((ColorDrawable) swatches.get(i).getBackground()).getColor());
            // Only the selected swatch has a foreground drawable, which serves as its stroke.
            assertEquals("swatch " + i, i == selected, swatches.get(i).getDrawable() != null);
        }
    }

    private static int[] mean(Bitmap bitmap, RectF area) {
        int[] sum = new int[3];
        int count = 0;
        for (int y = (int) area.top; y < (int) area.bottom; y++) {
            for (int x = (int) area.left; x < (int) area.right; x++, count++) {
                int[] c = rgb(bitmap.getPixel(x, y));
                for (int k = 0; k < 3; k++) sum[k] += c[k];
            }
        }
        // Integer division truncates each channel mean; an empty area gives count 0 and throws
        // ArithmeticException.
        for (int k = 0; k < 3; k++) sum[k] /= count;
        return sum;
    }

    private int[] now(RectF area) {
        return mean(user.editor.mBeautyView.filterBitmap, area);
    }

    private static double distance(int[] a, int[] b) {
        // RGB distance runs from 0 to about 441.7 for black against white.
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }

    private static int[] rgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    // the area has moved toward the colour from how it is in the photo
    private void assertTakes(RectF area, int color) {
        double before = distance(mean(original, area), rgb(color)), after = distance(now(area), rgb(color));
        // The area must come at least 5 closer to the colour; for example, 100 before needs under
        // 95 after.
        assertTrue(before + " -> " + after, after < before - 5);
    }

    private double change(RectF area) {
        return distance(mean(original, area), now(area));
    }

    private void assertUnchanged(RectF... areas) {
        // Each area's mean colour must stay within a distance of 2 of the original.
        for (RectF area : areas) assertTrue(area.toString(), change(area) < 2);
    }

    @Test
    public void lipColourTintsTheLipsWithTheTappedSwatchAtTheSeekBarsStrength() throws Exception {
        open(R.id.btn_lips);
        int[] palette = BeautyEditorHelper.colorPaletteLip;
        assertSwatches(palette, 0);
        // Opening the panel already marks swatch 0, but the lips stay uncoloured until a swatch is
        // tapped.
        assertUnchanged(LIPS);
        pick(0);
        assertTakes(LIPS, palette[0]);
        assertUnchanged(IRIS_L, CHEEK_L, FOREHEAD, BACKGROUND);
        int[] red = now(LIPS);
        pick(10);
        assertSwatches(palette, 10);
        assertTakes(LIPS, palette[10]);
        assertTrue(distance(red, now(LIPS)) > 15);
        // The distance to swatch 10 at the seek bar's position before it is moved.
        double at15 = distance(now(LIPS), rgb(palette[10]));
        user.release(R.id.color_seekbar, 25);
        // A higher setting pulls the lips more than 10 closer to the colour.
        assertTrue(distance(now(LIPS), rgb(palette[10])) < at15 - 10);
        // Cancel discards the colouring; reopening keeps swatch 10 marked while the lips are back
        // as in the photo.
        user.click(R.id.action_cancel_color);
        user.click(R.id.btn_lips);
        assertSwatches(palette, 10);
        assertUnchanged(LIPS);
    }

    @Test
    public void mouthOpenLeavesTheInnerMouthUncolouredMouthClosedColoursItToo() throws Exception {
        MainEditingActivity editor = open(R.id.btn_lips);
        int pink = BeautyEditorHelper.colorPaletteLip[4];
        pick(4);
        // The mouth starts open, so the teeth inside it keep their colour.
        assertTrue(change(TEETH) < 5);
        user.click(R.id.action_switch_mouth);
        assertFalse(editor.isMouthOpen);
        assertEquals(editor.getString(R.string.mouth_closed), ((TextView) editor.findViewById(R.id.action_switch_text)).getText());
        // With the mouth closed, the lip colour reaches the teeth too.
        assertTakes(TEETH, pink);
        user.click(R.id.action_switch_mouth);
        assertTrue(editor.isMouthOpen);
        assertTrue(change(TEETH) < 5);
    }

    @Test
    public void eyeColourPutsATintedLensOnEachIrisAndNotOnTheWhite() throws Exception {
        open(R.id.btn_eyecolor);
        int[] palette = BeautyEditorHelper.colorPaletteEyeColor;
        pick(0);
        assertTakes(IRIS_L, palette[0]);
        assertTakes(IRIS_R, palette[0]);
        // The lens tints the iris only; the eye white beside it stays unchanged.
        assertUnchanged(EYE_WHITE_L, LIPS, CHEEK_L, FOREHEAD, BACKGROUND);
        int[] blue = now(IRIS_L);
        pick(2);
        assertTakes(IRIS_L, palette[2]);
        assertTrue(distance(blue, now(IRIS_L)) > 15);
    }

    @Test
    public void foundationGivesTheFaceTheToneButNotTheEyesTheMouthOrDarkHair() throws Exception {
        open(R.id.btn_base);
        int[] palette = BeautyEditorHelper.colorPaletteBase;
        pick(7);
        assertTakes(FOREHEAD, palette[7]);
        assertTakes(CHEEK_L, palette[7]);
        assertTakes(CHEEK_R, palette[7]);
        // The foundation must avoid the dark hair even though the hair sits just above the
        // forehead.
        assertUnchanged(IRIS_L, IRIS_R, LIPS, TEETH, BACKGROUND, HAIR);
        int[] deep = now(FOREHEAD);
        pick(0);
        assertTakes(FOREHEAD, palette[0]);
        assertTrue(distance(deep, now(FOREHEAD)) > 15);
    }

    @Test
    public void blushColoursBothCheeksAndAnotherColourDiffers() throws Exception {
        open(R.id.btn_blush);
        int[] palette = BeautyEditorHelper.colorPaletteBlush;
        pick(8);
        assertTakes(CHEEK_L, palette[8]);
        assertTakes(CHEEK_R, palette[8]);
        assertUnchanged(FOREHEAD, IRIS_L, LIPS, BACKGROUND);
        int[] berry = now(CHEEK_L);
        pick(0);
        // A weaker margin than for the other tools, since two blush colours can lie close
        // together.
        assertTrue(distance(berry, now(CHEEK_L)) > 5);
    }

    @Test
    public void aBlushStyleMovesTheBlush() throws Exception {
        MainEditingActivity editor = open(R.id.btn_blush);
        pick(8);
        Bitmap style1 = editor.mBeautyView.filterBitmap.copy(Bitmap.Config.ARGB_8888, false);
        user.click(R.id.blush_style_3);
        int[] moved = new int[2]; // on the left and on the right cheek
        for (int y = 0; y < style1.getHeight(); y++) {
            for (int x = 0; x < style1.getWidth(); x++) {
                int now = editor.mBeautyView.filterBitmap.getPixel(x, y);
                // A pixel counts as moved when it differs by more than 4 from style 1, tallied per
                // half of the 480-wide photo.
                if (distance(rgb(style1.getPixel(x, y)), rgb(now)) > 4) moved[x < EditorTestSupport.WIDTH / 2 ? 0 : 1]++;
            }
        }
        assertTrue(moved[0] + ", " + moved[1], moved[0] > 1000 && moved[1] > 1000);
        assertUnchanged(FOREHEAD, IRIS_L, LIPS, BACKGROUND);
    }

    @Test
    public void softLightFollowsTheFormulaOnKnownValues() {
        int[] base = {0xFF808080, 0xFF333333};
        int[] blend = {0xFFFF0080, 0x80FF00FF};
        // The result is written into the blend array, which the assertions then read.
        BeautyEditorHelper.colorBlendSoftLight(base, blend);
        // mid grey base: a white blend lifts it to sqrt(0.5), black squares it, mid grey leaves it
        assertEquals(Integer.toHexString(0xFFB54080), Integer.toHexString(blend[0]));
        // dark base 0.2: white gives ((16 * 0.2 - 12) * 0.2 + 4) * 0.2 = 0.448, black 0.2 - 0.2 * 0.8 = 0.04; alpha kept
        assertEquals(Integer.toHexString(0x80720A72), Integer.toHexString(blend[1]));
    }
}
