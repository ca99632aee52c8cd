/*
 * Test helper that routes AsyncTasks to a paused executor, marks external storage as mounted and
 * constructs the beauty loader before any editor opens. open writes a bitmap as a PNG into the
 * cache and starts MainEditingActivity with the same two extras MainActivity sends, keeping the
 * controller and activity in public fields. click and release act on that activity and then
 * settle, so they need open first. drawFace and part build the 480 x 600 face the tests measure,
 * and brightness averages a rectangle.
 */
package com.elvalia.beautylib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

// Opens the editor as the home screen does, on a face the test draws, and drives it as a user.
public class EditorTestSupport {

    public static final int WIDTH = 480, HEIGHT = 600;
    // The drawn face's oval, its eyes and its lips, as fractions of the oval's box
    public static final RectF FACE = new RectF(90, 100, 390, 500);

    /**
     * AsyncTasks queue here and run only when settle calls runAll, so tests control when
     * background work happens.
     */
    public final PausedExecutorService background = new PausedExecutorService();
    public ActivityController<MainEditingActivity> controller;
    public MainEditingActivity editor;

    public EditorTestSupport() {
        // This must happen before any editor is opened, so that its tasks land in this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new BeautyLoader(RuntimeEnvironment.getApplication());
        settle();
    }

    // A skin-coloured oval with some grain on a blue background, with dark eyes and red lips
    public static Bitmap drawFace() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 90, 160));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(FACE, paint);
        // A fixed seed gives the same grain on every run, so the thresholds that measure it stay
        // stable.
        Random random = new Random(1);
        for (int y = (int) FACE.top; y < FACE.bottom; y++) {
            for (int x = (int) FACE.left; x < FACE.right; x++) {
                int c = bitmap.getPixel(x, y);
                // Only pixels of exactly the skin colour get grain, so the oval's antialiased edge
                // is left as drawn.
                if (c == Color.rgb(224, 172, 140)) {
                    // n runs from -12 to 12, red moves by n / 2 truncated and green and blue by n;
                    // n = -7 gives (221, 165, 133).
                    int n = random.nextInt(25) - 12;
                    bitmap.setPixel(x, y, Color.rgb(224 + n / 2, 172 + n, 140 + n));
                }
            }
        }
        paint.setColor(Color.rgb(60, 40, 30));
        // Eyes and lips are drawn after the grain, so they are flat colour.
        canvas.drawOval(part(0.30f, 0.38f, 0.09f, 0.035f), paint);
        canvas.drawOval(part(0.70f, 0.38f, 0.09f, 0.035f), paint);
        paint.setColor(Color.rgb(190, 40, 50));
        canvas.drawOval(part(0.50f, 0.78f, 0.17f, 0.05f), paint);
        return bitmap;
    }

    public static RectF part(float cx, float cy, float rx, float ry) {
        float w = FACE.width(), h = FACE.height();
        // part(0.5, 0.5, 0.1, 0.1) gives (210, 260, 270, 340): a centre and half-sizes as
        // fractions of the 300 x 400 face box.
        return new RectF(FACE.left + (cx - rx) * w, FACE.top + (cy - ry) * h, FACE.left + (cx + rx) * w, FACE.top + (cy + ry) * h);
    }

    public static File save(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the editor reads back exactly the drawn pixels;
            // each call with the same name overwrites the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public MainEditingActivity open(Bitmap photo) throws Exception {
        return open(save(photo, "photo.png").getAbsolutePath());
    }

    public MainEditingActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainEditingActivity.class);
        intent.putExtra("selectedImagePath", path);
        intent.putExtra("MAX_SIZE", 1500);
        // setup runs the activity through create, start and resume before the test touches it.
        controller = Robolectric.buildActivity(MainEditingActivity.class, intent).setup();
        editor = controller.get();
        settle();
        return editor;
    }

    // Runs the background tasks and what they post back, until nothing is left
    public void settle() {
        // Background tasks can post to the main thread, which may start new tasks, so ten rounds
        // are run; a longer chain would be left unfinished.
        for (int i = 0; i < 10; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void click(int id) {
        editor.findViewById(id).performClick();
        settle();
    }

    // Moves the seek bar to value and lets go of it
    public void release(int seekBarId, int value) {
        SeekBar seekBar = (SeekBar) editor.findViewById(seekBarId);
        seekBar.setProgress(value);
        // setProgress alone does not count as letting go, so the listener's stop-tracking call is
        // made directly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        settle();
    }

    // The mean brightness of a rectangle of the bitmap
    public static double brightness(Bitmap bitmap, RectF area) {
        long sum = 0;
        int count = 0;
        for (int y = (int) area.top; y < (int) area.bottom; y++) {
            for (int x = (int) area.left; x < (int) area.right; x++) {
                int c = bitmap.getPixel(x, y);
                sum += Color.red(c) + Color.green(c) + Color.blue(c);
                count++;
            }
        }
        // For pure background (40, 90, 160) the result is 96.67; an empty rectangle gives 0 / 0.0,
        // which is NaN.
        return sum / (3.0 * count);
    }
}
