/*
 * Drives the editor's six face tools through EditorTestSupport as a user would, and checks each
 * result by measuring pixel regions of the shown bitmap. Each tool test opens a drawn face with
 * that tool's panel, takes three shots (before, and after seek bar releases at 10 and 25), and
 * asserts that one measure rises strictly across them. It then asserts that an unrelated region
 * keeps its brightness. The helpers average channels, measure the green-channel spread and find
 * runs of pixels on a row. A last test checks FieldWarpFilter directly on a colour-coded grid.
 */
package com.elvalia.beautylib;

import static com.elvalia.beautylib.EditorTestSupport.brightness;
import static com.elvalia.beautylib.EditorTestSupport.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.ToDoubleFunction;

import makeup.face.beautycamera.photoeditor.R;

// The six face tools (jobs 10-15) driven as a user does: tool button, seek bar released at 10 then at 25
@RunWith(RobolectricTestRunner.class)
public class FaceToolsTest {

    /**
     * JUnit makes a new test object per test, so each test gets its own support instance; open,
     * click and release all go through it, and editor holds the activity that open returned.
     */
    private final EditorTestSupport user = new EditorTestSupport();
    private MainEditingActivity editor;

    /**
     * BACKGROUND is in absolute pixels and the other regions come from part. Each test reads one
     * region the tool must change and another, such as BACKGROUND or FOREHEAD, whose brightness
     * must stay within 0.01.
     */
    private static final RectF BACKGROUND = new RectF(5, 5, 60, 60), FOREHEAD = part(0.50f, 0.15f, 0.10f, 0.04f);
    private static final RectF LOWER_LIP = part(0.50f, 0.81f, 0.10f, 0.01f), CHEEK = part(0.25f, 0.60f, 0.05f, 0.04f);
    private static final RectF[] EYES = {part(0.30f, 0.38f, 0.05f, 0.015f), part(0.70f, 0.38f, 0.05f, 0.015f)};
    private static final RectF[] BAGS = {part(0.30f, 0.46f, 0.05f, 0.012f), part(0.70f, 0.46f, 0.05f, 0.012f)};
    private static final RectF TEETH = part(0.50f, 0.781f, 0.08f, 0.006f);

    // The drawn face plus darker skin under both eyes and light-yellowish teeth in the open mouth, its tool panel open
    private void openTool(int button) throws Exception {
        // The darker ovals and the light yellow bar use the same first two part arguments as BAGS
        // and TEETH but larger last two, so the eye bag and teeth tools find something to change.
        Bitmap face = EditorTestSupport.drawFace();
        Canvas canvas = new Canvas(face);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(150, 100, 95));
        canvas.drawOval(part(0.30f, 0.46f, 0.08f, 0.025f), paint);
        canvas.drawOval(part(0.70f, 0.46f, 0.08f, 0.025f), paint);
        paint.setColor(Color.rgb(225, 210, 160));
        canvas.drawRect(part(0.50f, 0.781f, 0.13f, 0.014f), paint);
        editor = user.open(face);
        user.click(button);
        // A visible seek bar container is the precondition for every later release; failing here
        // means the button did not open a tool panel.
        assertEquals(View.VISIBLE, editor.mSeekbarContainer.getVisibility());
    }

    private Bitmap shown() {
        return editor.mBeautyView.filterBitmap;
    }

    // The shown photo before, after releasing the seek bar at 10 and after releasing it at 25
    private Bitmap[] releaseAt10And25() {
        // Each intermediate state is copied read-only, so later releases cannot alter an earlier
        // shot even if the view reuses one bitmap; the last shot is the live bitmap, and no tool
        // test changes it afterwards.
        Bitmap before = shown().copy(Bitmap.Config.ARGB_8888, false);
        user.release(R.id.seekbar, 10);
        Bitmap low = shown().copy(Bitmap.Config.ARGB_8888, false);
        user.release(R.id.seekbar, 25);
        return new Bitmap[]{before, low, shown()};
    }

    /**
     * Requires strictly rising values; tests pass a negated measure to require strictly falling
     * ones, and the failure message lists the three values.
     */
    private static void assertRising(Bitmap[] shots, ToDoubleFunction<Bitmap> measure) {
        double[] v = {measure.applyAsDouble(shots[0]), measure.applyAsDouble(shots[1]), measure.applyAsDouble(shots[2])};
        assertTrue(java.util.Arrays.toString(v), v[0] < v[1] && v[1] < v[2]);
    }

    /**
     * Mean red, green and blue over the pixels whose x and y run from the truncated left and top
     * up to, but not including, right and bottom. An area that covers no pixel leaves n at 0 and
     * yields NaN.
     */
    private static double[] rgb(Bitmap bitmap, RectF area) {
        double[] sum = new double[3];
        int n = 0;
        for (int y = (int) area.top; y < area.bottom; y++) {
            for (int x = (int) area.left; x < area.right; x++, n++) {
                int c = bitmap.getPixel(x, y);
                sum[0] += Color.red(c);
                sum[1] += Color.green(c);
                sum[2] += Color.blue(c);
            }
        }
        return new double[]{sum[0] / n, sum[1] / n, sum[2] / n};
    }

    /**
     * Population standard deviation of the green channel over the same pixels as rgb, computed as
     * sqrt(mean of squares minus squared mean); for the values 100 and 110 that is sqrt(11050 -
     * 11025) = 5.
     */
    private static double grain(Bitmap bitmap, RectF area) {
        double sum = 0, squares = 0;
        int n = 0;
        for (int y = (int) area.top; y < area.bottom; y++) {
            for (int x = (int) area.left; x < area.right; x++, n++) {
                int g = Color.green(bitmap.getPixel(x, y));
                sum += g;
                squares += g * g;
            }
        }
        return Math.sqrt(squares / n - sum * sum / n / n);
    }

    // First and last x of skin (bright red) on row y, or of dark pixels (an eye) from x0 to x1
    private static int[] span(Bitmap bitmap, int y, int x0, int x1, boolean dark) {
        // Both stay -1 if no pixel on the row matches. The test compares red < 130 with dark, so
        // dark = false matches red of 130 or more; a row whose skin runs from x = 20 to 80 gives
        // {20, 80}.
        int first = -1, last = -1;
        for (int x = x0; x < x1; x++) {
            if (Color.red(bitmap.getPixel(x, y)) < 130 == dark) {
                last = x;
                first = first < 0 ? x : first;
            }
        }
        return new int[]{first, last};
    }

    @Test
    public void skinSmoothingFlattensTheGrainOfTheFaceOnly() throws Exception {
        openTool(R.id.btn_skin);
        Bitmap[] shots = releaseAt10And25();
        // Negated, so the grain must fall with each release; the next line also needs the result
        // at 25 to be under half the starting grain.
        assertRising(shots, b -> -grain(b, CHEEK));
        assertTrue(grain(shots[2], CHEEK) < grain(shots[0], CHEEK) / 2);
        assertEquals(brightness(shots[0], BACKGROUND), brightness(shots[2], BACKGROUND), 0.01);
    }

    @Test
    public void slimFaceMovesBothJawContoursInward() throws Exception {
        openTool(R.id.btn_slim);
        // The odd entry after 2 * LEFT_CHEEK is used as the row for span, and it is read once,
        // before any release.
        int jaw = editor.faceLandmarks[2 * Landmark.LEFT_CHEEK + 1];
        Bitmap[] shots = releaseAt10And25();
        // The left edge of the skin run must move right and, negated, the right edge must move
        // left; the eye brightness check shows that the eye region is left as it was.
        assertRising(shots, b -> span(b, jaw, 0, b.getWidth(), false)[0]);
        assertRising(shots, b -> -span(b, jaw, 0, b.getWidth(), false)[1]);
        assertEquals(brightness(shots[0], EYES[0]), brightness(shots[2], EYES[0]), 0.01);
    }

    @Test
    public void eyeBagRemovalTurnsTheAreaUnderEachEyeTowardTheSkin() throws Exception {
        openTool(R.id.btn_eye_bag);
        Bitmap[] shots = releaseAt10And25();
        for (RectF bag : BAGS) {
            assertRising(shots, b -> {
                double[] c = rgb(b, bag);
                // Euclidean distance in RGB from the fixed colour (224, 172, 140), negated, so
                // each bag's average colour must come closer to it at each step.
                return -Math.hypot(Math.hypot(c[0] - 224, c[1] - 172), c[2] - 140);
            });
        }
        assertEquals(brightness(shots[0], LOWER_LIP), brightness(shots[2], LOWER_LIP), 0.01);
    }

    @Test
    public void enlargeEyesWidensEachEyeAboutItsCentre() throws Exception {
        openTool(R.id.btn_enlarge);
        Bitmap[] shots = releaseAt10And25();
        for (RectF eye : EYES) {
            // Dark pixels are searched for 60 pixels either side of the eye centre on its middle
            // row. The width is last minus first, and at 25 the run's midpoint must stay within 2
            // pixels of the centre.
            int y = (int) eye.centerY(), x0 = (int) eye.centerX() - 60, x1 = (int) eye.centerX() + 60;
            assertRising(shots, b -> {
                int[] s = span(b, y, x0, x1, true);
                return s[1] - s[0];
            });
            int[] wide = span(shots[2], y, x0, x1, true);
            assertEquals(eye.centerX(), (wide[0] + wide[1]) / 2f, 2);
        }
        assertEquals(brightness(shots[0], LOWER_LIP), brightness(shots[2], LOWER_LIP), 0.01);
    }

    @Test
    public void brightenEyesLightensBothEyes() throws Exception {
        openTool(R.id.btn_brighten);
        Bitmap[] shots = releaseAt10And25();
        for (RectF eye : EYES) {
            assertRising(shots, b -> brightness(b, eye));
        }
        // The forehead must keep its brightness, so the change has to stay local to the eyes.
        assertEquals(brightness(shots[0], FOREHEAD), brightness(shots[2], FOREHEAD), 0.01);
    }

    @Test
    public void teethWhiteningMakesTheTeethWhiterAndLeavesTheLips() throws Exception {
        openTool(R.id.btn_teeth);
        Bitmap[] shots = releaseAt10And25();
        assertRising(shots, b -> brightness(b, TEETH));
        assertRising(shots, b -> { // less colour: the spread of the channels
            double[] c = rgb(b, TEETH);
            // Max minus min of the channel means, negated so it must shrink; for (225, 210, 160)
            // it is 65.
            return -(Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2])));
        });
        assertEquals(brightness(shots[0], LOWER_LIP), brightness(shots[2], LOWER_LIP), 0.01);
    }

    @Test
    public void cancelDropsAToolsResultAndApplyKeepsIt() throws Exception {
        openTool(R.id.btn_brighten);
        // Baseline before any release; cancel must bring both the shown and the saved session
        // bitmaps back to it.
        double eye = brightness(shown(), EYES[0]);
        user.release(R.id.seekbar, 25);
        user.click(R.id.action_cancel);
        assertEquals(eye, brightness(shown(), EYES[0]), 0.01);
        assertEquals(eye, brightness(editor.mBeautyView.savedSessionBitmap, EYES[0]), 0.01);

        // Reopening the same tool and applying must keep the change in both bitmaps, by more than
        // 15 brightness units.
        user.click(R.id.btn_brighten);
        user.release(R.id.seekbar, 25);
        user.click(R.id.action_apply);
        assertTrue(brightness(shown(), EYES[0]) > eye + 15);
        assertTrue(brightness(editor.mBeautyView.savedSessionBitmap, EYES[0]) > eye + 15);
    }

    @Test
    public void fieldWarpSamplesEachOutLineFromTheMatchingPointOfItsInLineInPlace() {
        // Each pixel encodes its own position as red 4x and green 4y, so a sampled colour tells
        // where it came from: (40, 60, 0) means (10, 15).
        Bitmap grid = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                grid.setPixel(x, y, Color.rgb(4 * x, 4 * y, 0));
            }
        }
        // The copy is immutable, as the next line checks; the assertions read the result back from
        // this same bitmap, so filter has to update the object it is given.
        Bitmap photo = grid.copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(photo.isMutable());
        FieldWarpFilter warp = new FieldWarpFilter();
        // the left pair: a line from (10,10) to (10,30) goes to (14,0)..(14,40); the right line stays
        warp.setInLines(new FieldWarpFilter.Line[]{new FieldWarpFilter.Line(10, 10, 10, 30), new FieldWarpFilter.Line(30, 0, 30, 40)});
        warp.setOutLines(new FieldWarpFilter.Line[]{new FieldWarpFilter.Line(14, 0, 14, 40), new FieldWarpFilter.Line(30, 0, 30, 40)});
        warp.filter(photo, 40, 40);
        assertEquals(Color.rgb(40, 60, 0), photo.getPixel(14, 10));  // a quarter along: (10, 15)
        assertEquals(Color.rgb(40, 80, 0), photo.getPixel(14, 20));  // half way: (10, 20)
        // A point on the right line, which is the same in and out, keeps its own colour: (30, 25)
        // gives (120, 100, 0).
        assertEquals(Color.rgb(120, 100, 0), photo.getPixel(30, 25));
    }
}
