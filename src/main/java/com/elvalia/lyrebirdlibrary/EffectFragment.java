package com.elvalia.lyrebirdlibrary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.app.Fragment;

// The filters of the editor (0 = none, 1..32 colour matrices) and the effect panel's plain state.
// The panel itself is never shown, so the fragment has no view.
public class EffectFragment extends Fragment {

    private static final int FILTER_COUNT = 33;

    public static Paint sepiaPaint;
    private static Paint[] filterPaints;

    private Bitmap sourceBitmap;
    private BitmapReady bitmapReadyListener;
    private final Parameter parameter = new Parameter();
    private boolean isAppPro;
    private int selectedTabIndex;

    public EffectFragment() {
    }

    public interface BitmapReady {
        void onBitmapReady(Bitmap bitmap);
    }

    // The panel's own settings: unchanged, as the panel is never shown
    public static class Parameter {
        private boolean changed;

        public boolean isParameterChanged() {
            return changed;
        }

        public void reset() {
            changed = false;
        }
    }

    // Builds the paints of the 33 filters; index 0 draws the image as it is
    public static synchronized void initPaints() {
        if (filterPaints != null) {
            return;
        }
        ColorMatrix[] matrices = new ColorMatrix[FILTER_COUNT];
        matrices[0] = new ColorMatrix();
        matrices[1] = matrix(0.393f, 0.769f, 0.189f, 0,
                0.349f, 0.686f, 0.168f, 0,
                0.272f, 0.534f, 0.131f, 0);                                     // sepia
        matrices[2] = saturation(0f);                                           // grayscale
        matrices[3] = concat(saturation(0.5f), scale(1f, 0.95f, 0.8f, 20f));     // vintage
        matrices[4] = scale(1.12f, 1f, 0.85f, 0f);                              // warm
        matrices[5] = scale(0.85f, 1f, 1.15f, 0f);                              // cool
        matrices[6] = matrix(-1, 0, 0, 255, 0, -1, 0, 255, 0, 0, -1, 255);      // invert
        matrices[7] = contrast(1.5f);                                           // high contrast
        matrices[8] = concat(contrast(0.7f), scale(1f, 1f, 1f, 30f));           // fade
        matrices[9] = saturation(1.8f);                                         // saturate
        matrices[10] = saturation(0.4f);                                        // desaturate
        matrices[11] = hue(30f);
        matrices[12] = hue(60f);
        matrices[13] = hue(120f);
        matrices[14] = hue(180f);
        matrices[15] = hue(240f);
        matrices[16] = hue(300f);
        matrices[17] = tint(255, 40, 40);                                       // red
        matrices[18] = tint(40, 220, 60);                                       // green
        matrices[19] = tint(40, 90, 255);                                       // blue
        matrices[20] = tint(255, 105, 180);                                     // pink
        matrices[21] = tint(255, 220, 40);                                      // yellow
        matrices[22] = tint(150, 60, 220);                                      // purple
        matrices[23] = scale(1f, 1f, 1f, 40f);                                  // brighten
        matrices[24] = scale(0.7f, 0.7f, 0.7f, 0f);                             // darken
        matrices[25] = matrix(1.438f, -0.062f, -0.062f, 0,
                -0.122f, 1.378f, -0.122f, 0,
                -0.016f, -0.016f, 1.483f, 0);                                   // polaroid
        matrices[26] = matrix(1.129f, -0.397f, -0.040f, 63.7f,
                -0.164f, 1.084f, -0.055f, 24.7f,
                -0.168f, -0.560f, 1.601f, 35.6f);                               // kodachrome
        matrices[27] = matrix(1.913f, -0.855f, -0.092f, 11.8f,
                -0.309f, 1.766f, -0.106f, -70.4f,
                -0.231f, -0.750f, 1.848f, 31f);                                 // technicolor
        matrices[28] = matrix(0.600f, 0.346f, -0.271f, 47.4f,
                -0.038f, 0.861f, 0.151f, -37f,
                0.241f, -0.074f, 0.450f, -7.6f);                                // brownie
        matrices[29] = concat(contrast(1.2f), scale(1.1f, 1.05f, 0.8f, 0f), scale(1f, 1f, 1f, 0f, 0f, 40f)); // cross process
        matrices[30] = concat(saturation(0.3f), scale(0.6f, 0.7f, 1f, 0f));     // night
        matrices[31] = concat(saturation(1.3f), scale(1.15f, 0.95f, 0.75f, 0f), contrast(1.15f)); // sunset
        matrices[32] = concat(saturation(0f), contrast(1.8f));                  // black and white
        Paint[] paints = new Paint[FILTER_COUNT];
        for (int i = 0; i < FILTER_COUNT; i++) {
            paints[i] = new Paint(Paint.FILTER_BITMAP_FLAG);
            paints[i].setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            if (i != 0) {
                paints[i].setColorFilter(new ColorMatrixColorFilter(matrices[i]));
            }
        }
        filterPaints = paints;
        sepiaPaint = paints[1];
    }

    // Applies filter filterIndex to the bitmap in place (it must be mutable); 0 leaves it as it is
    public static void setFilter(int filterIndex, Bitmap bitmap) {
        if (filterIndex <= 0 || filterIndex >= FILTER_COUNT || bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        if (filterPaints == null) {
            initPaints();
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (copy == null) {
            return;
        }
        new Canvas(bitmap).drawBitmap(copy, 0, 0, filterPaints[filterIndex]);
        copy.recycle();
    }

    private static ColorMatrix matrix(float rr, float rg, float rb, float ro,
                                      float gr, float gg, float gb, float go,
                                      float br, float bg, float bb, float bo) {
        return new ColorMatrix(new float[]{
                rr, rg, rb, 0, ro,
                gr, gg, gb, 0, go,
                br, bg, bb, 0, bo,
                0, 0, 0, 1, 0});
    }

    private static ColorMatrix saturation(float saturation) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(saturation);
        return m;
    }

    // Rotation of the hue around the grey axis, keeping the luminance (as CSS hue-rotate)
    private static ColorMatrix hue(float degrees) {
        float cos = (float) Math.cos(Math.toRadians(degrees));
        float sin = (float) Math.sin(Math.toRadians(degrees));
        return matrix(0.213f + cos * 0.787f - sin * 0.213f, 0.715f - cos * 0.715f - sin * 0.715f, 0.072f - cos * 0.072f + sin * 0.928f, 0,
                0.213f - cos * 0.213f + sin * 0.143f, 0.715f + cos * 0.285f + sin * 0.140f, 0.072f - cos * 0.072f - sin * 0.283f, 0,
                0.213f - cos * 0.213f - sin * 0.787f, 0.715f - cos * 0.715f + sin * 0.715f, 0.072f + cos * 0.928f + sin * 0.072f, 0);
    }

    private static ColorMatrix scale(float r, float g, float b, float offset) {
        return scale(r, g, b, offset, offset, offset);
    }

    private static ColorMatrix scale(float r, float g, float b, float offsetR, float offsetG, float offsetB) {
        return matrix(r, 0, 0, offsetR, 0, g, 0, offsetG, 0, 0, b, offsetB);
    }

    private static ColorMatrix contrast(float contrast) {
        return scale(contrast, contrast, contrast, 128f * (1f - contrast));
    }

    // 70% of the image, 30% of the colour
    private static ColorMatrix tint(int r, int g, int b) {
        return scale(0.7f, 0.7f, 0.7f, 0.3f * r, 0.3f * g, 0.3f * b);
    }

    // The matrices applied one after the other
    private static ColorMatrix concat(ColorMatrix... matrices) {
        ColorMatrix m = new ColorMatrix();
        for (ColorMatrix next : matrices) {
            m.postConcat(next);
        }
        return m;
    }

    public void isAppPro(boolean isAppPro) {
        this.isAppPro = isAppPro;
    }

    public void setBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void setSelectedTabIndex(int index) {
        selectedTabIndex = index;
    }

    public void setBitmapReadyListener(BitmapReady listener) {
        bitmapReadyListener = listener;
    }

    public Parameter getParameter() {
        return parameter;
    }

    // Nothing of the panel is open, so back is left to the activity
    public boolean backPressed() {
        return false;
    }

    // Hands a copy of the set bitmap, with the panel's (unchanged) settings, to the listener
    public void execQueue() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        Bitmap result = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmapReadyListener != null) {
            bitmapReadyListener.onBitmapReady(result);
        }
    }

    // The panel has no buttons of its own, so no id is handled here
    public void mOnClickCall(int viewId) {
    }
}
