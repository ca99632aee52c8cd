package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// The image operations and colour palettes behind the editor's face tools. Pixel arrays are ARGB, unpremultiplied.
public class BeautyEditorHelper {

    // Lipsticks: reds, pinks, berries, corals, nudes
    public static int[] colorPaletteLip = {0xFFC62828, 0xFFE53935, 0xFFAD1457, 0xFFD81B60, 0xFFF06292, 0xFF880E4F,
            0xFFB5485D, 0xFFFF6F61, 0xFFC0705A, 0xFF8E2430, 0xFF9C27B0};
    // Eye colours: blue, light blue, green, emerald, hazel, brown, amber, grey, violet
    public static int[] colorPaletteEyeColor = {0xFF1E6FD9, 0xFF64B5F6, 0xFF43A047, 0xFF00897B, 0xFF8E7F3C, 0xFF6D4C41,
            0xFFC68A2E, 0xFF90A4AE, 0xFF7E57C2};
    // Blush: pinks, corals, peach, rose, berry
    public static int[] colorPaletteBlush = {0xFFF48FB1, 0xFFFF8A80, 0xFFFFAB91, 0xFFF06292, 0xFFE57373, 0xFFFF80AB,
            0xFFFFB38A, 0xFFD9707F, 0xFFC2185B};
    // Foundation skin tones, light to deep (the first one is the brightening base, see colorBlendBase)
    public static int[] colorPaletteBase = {0xFFF6DCC6, 0xFFF1C9A5, 0xFFEBC09A, 0xFFE0AC69, 0xFFD49A6A, 0xFFC68642,
            0xFFA86F45, 0xFF8D5524, 0xFF6B4226, 0xFF4A2E1C};

    // the original lens mask pixels, so that choosing another eye colour starts again from them
    private static final Map<int[], int[]> lensOriginals = new WeakHashMap<>();

    // A closed straight-edged path through the landmarks, in their order
    public static Path drawPath(List<Landmark> landmarks) {
        Path path = new Path();
        if (landmarks == null) return path;
        for (int i = 0; i < landmarks.size(); i++) {
            PointF p = landmarks.get(i).getPosition();
            if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
        }
        // An empty list gives an empty path, with nothing to close.
        if (!landmarks.isEmpty()) path.close();
        return path;
    }

    // A closed smooth path through the extended under-eye landmarks (quadratic curves through the edge midpoints)
    public static Path drawPathForDarkCircle(List<Landmark> landmarks) {
        Path path = new Path();
        if (landmarks == null || landmarks.isEmpty()) return path;
        int n = landmarks.size();
        // With one or two points there is nothing to smooth, so the straight path is used.
        if (n < 3) return drawPath(landmarks);
        PointF last = landmarks.get(n - 1).getPosition();
        PointF first = landmarks.get(0).getPosition();
        // Starting at the midpoint of the closing edge lets the last quadTo (control at the last
        // landmark) end exactly where the path began. Each landmark is a control point, so the
        // curve passes near it, not through it.
        path.moveTo((last.x + first.x) / 2f, (last.y + first.y) / 2f);
        for (int i = 0; i < n; i++) {
            PointF p = landmarks.get(i).getPosition();
            PointF q = landmarks.get((i + 1) % n).getPosition();
            path.quadTo(p.x, p.y, (p.x + q.x) / 2f, (p.y + q.y) / 2f);
        }
        path.close();
        return path;
    }

    public static Rect computeBounds(Path path, Bitmap bitmap) {
        return computeBoundsWithRadius(path, bitmap, 0);
    }

    // The path's bounds grown by radius, clamped to the bitmap; at least one pixel so callers can make bitmaps of it
    @SuppressWarnings("deprecation") // computeBounds(RectF) is API 35 only; minSdk is 16
    public static Rect computeBoundsWithRadius(Path path, Bitmap bitmap, int radius) {
        RectF r = new RectF();
        path.computeBounds(r, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // left and top are clamped to at most the last column and row, and right and bottom stay
        // at least one beyond them, so the result is never empty and never leaves the bitmap.
        // Example: bounds 10.3..40.2 with radius 5 give left 5 and right 46.
        int left = clamp((int) Math.floor(r.left) - radius, 0, w - 1);
        int top = clamp((int) Math.floor(r.top) - radius, 0, h - 1);
        int right = clamp((int) Math.ceil(r.right) + radius, left + 1, w);
        int bottom = clamp((int) Math.ceil(r.bottom) + radius, top + 1, h);
        return new Rect(left, top, right, bottom);
    }

    // Average colour of the rect, leaving out its darker 40% (lashes, the dark circle itself) and brightest 5% (highlights)
    public static int getAverageColor(Bitmap bitmap, Rect rect) {
        // Copied so that intersect does not shrink the caller's rect.
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return Color.GRAY;
        int[] pix = new int[r.width() * r.height()];
        bitmap.getPixels(pix, 0, r.width(), r.left, r.top, r.width(), r.height());
        int[] hist = new int[256];
        for (int c : pix) hist[lum(c)]++;
        // percentile gives the first level whose running count passes the share, so with 100
        // pixels low is the level of the 41st darkest. Pixels equal to low or high are kept, so
        // ties can leave more than 55% in the average.
        int low = percentile(hist, pix.length * 40 / 100), high = percentile(hist, pix.length * 95 / 100);
        long sr = 0, sg = 0, sb = 0, n = 0;
        for (int c : pix) {
            int l = lum(c);
            if (l < low || l > high) continue;
            sr += Color.red(c); sg += Color.green(c); sb += Color.blue(c); n++;
        }
        if (n == 0) return Color.GRAY;
        return Color.rgb((int) (sr / n), (int) (sg / n), (int) (sb / n));
    }

    // Fills dstMask (rect-sized, mutable) with the under-eye patch: src's pixels of rect whose local colour is moved
    // toward the paint's colour (the surrounding skin), darker areas more, the fine texture kept; its alpha fades out
    // inside the path's edge.
    public static void featherBitmap(Canvas canvas, Path path, Rect rect, Bitmap src, Bitmap dstMask, Paint paint) {
        int w = dstMask.getWidth(), h = dstMask.getHeight();
        Path local = new Path(path);
        // The path is copied and shifted so that rect's corner lands on dstMask's origin; the
        // caller's path stays unchanged.
        local.offset(-rect.left, -rect.top);
        Paint shape = new Paint(paint);
        shape.setXfermode(null);
        shape.setStyle(Paint.Style.FILL);
        shape.setColor(Color.WHITE);
        shape.setAntiAlias(true);
        // INNER blurs only inward, so the alpha fades inside the edge and nothing outside the path
        // gets coverage. The radius is a fifth of the shorter side, at least 2: a 60 x 40 mask
        // gets 8.
        shape.setMaskFilter(new BlurMaskFilter(Math.max(2, Math.min(w, h) / 5f), BlurMaskFilter.Blur.INNER));
        // The canvas draws over whatever dstMask already holds, so it is cleared first.
        dstMask.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(dstMask);
        canvas.drawPath(local, shape);
        canvas.setBitmap(null);

        int[] alpha = new int[w * h];
        dstMask.getPixels(alpha, 0, w, 0, 0, w, h);
        // Only the part of rect inside src is read; the rest of pix stays 0 (transparent black).
        int cw = Math.min(w, src.getWidth() - rect.left), ch = Math.min(h, src.getHeight() - rect.top);
        int[] pix = new int[w * h];
        if (cw > 0 && ch > 0) src.getPixels(pix, 0, w, rect.left, rect.top, cw, ch);
        int skin = paint.getColor();
        int skinLum = lum(skin);
        float[][] near = new float[3][pix.length];
        for (int i = 0; i < pix.length; i++) {
            near[0][i] = Color.red(pix[i]); near[1][i] = Color.green(pix[i]); near[2][i] = Color.blue(pix[i]);
        }
        // The blurred channels give each pixel's local mean colour. A radius of a sixth of the
        // shorter side keeps that mean wider than the fine texture.
        int radius = Math.max(2, Math.min(w, h) / 6);
        for (int k = 0; k < 3; k++) near[k] = boxBlur(near[k], w, h, radius);
        for (int i = 0; i < pix.length; i++) {
            int a = Color.alpha(alpha[i]);
            if (a == 0) { pix[i] = 0; continue; }
            int c = pix[i];
            float lr = near[0][i], lg = near[1][i], lb = near[2][i];
            // k moves every pixel at least 10% toward the skin, and up to 90% where the local mean
            // is 25 or more levels darker than the skin. Example: skin luminance 180 and local
            // 167.5 give 0.1 + 0.8 * 0.5 = 0.5.
            float k = 0.1f + 0.8f * clamp01((skinLum - (0.299f * lr + 0.587f * lg + 0.114f * lb)) / 25f);
            // The shift is the skin colour minus the local mean, added to the pixel itself, so the
            // pixel's difference from its neighbourhood (the texture) carries over.
            pix[i] = Color.argb(a, clamp(Math.round(Color.red(c) + k * (Color.red(skin) - lr)), 0, 255),
                    clamp(Math.round(Color.green(c) + k * (Color.green(skin) - lg)), 0, 255),
                    clamp(Math.round(Color.blue(c) + k * (Color.blue(skin) - lb)), 0, 255));
        }
        // setPixels needs dstMask to be mutable.
        dstMask.setPixels(pix, 0, w, 0, 0, w, h);
    }

    // A new bitmap the size of mask: the patch from featherBitmap kept inside the (feathered) path with an opacity
    // growing with intensity (seek bar 0..25); the caller draws it over the image at the mask's rect.
    public static Bitmap removeDarkCircles(Canvas canvas, Bitmap mask, Path path, Paint paint, Paint maskPaint, int intensity) {
        // Returns null for these inputs, so the caller must check before drawing.
        if (mask == null || mask.isRecycled() || path == null) return null;
        int w = mask.getWidth(), h = mask.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Paint shape = new Paint(paint);
        shape.setXfermode(null);
        shape.setStyle(Paint.Style.FILL);
        shape.setAntiAlias(true);
        shape.setColor(Color.WHITE);
        // Intensity maps linearly to alpha, clamped: 10 gives 102, and 25 or more gives 255.
        shape.setAlpha((int) (255 * clamp01(intensity / 25f)));
        shape.setMaskFilter(new BlurMaskFilter(Math.max(2, Math.min(w, h) / 8f), BlurMaskFilter.Blur.NORMAL));
        Paint in = new Paint(maskPaint);
        in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        in.setAlpha(255);
        in.setMaskFilter(null);
        canvas.setBitmap(out);
        // The path is drawn unshifted, so it must already be in the mask's coordinates. It is
        // drawn first because SRC_IN below keeps the mask only where this shape has alpha, scaled
        // by it.
        canvas.drawPath(path, shape);
        canvas.drawBitmap(mask, 0, 0, in);
        canvas.setBitmap(null);
        return out;
    }

    // Tints the lens mask with color (multiply), in place; always starts again from the mask's first pixels
    public static void eyeColorBlendMultiply(int[] pixels, int color) {
        // The first call with an array stores a copy of its pixels, keyed by the array's identity.
        // Every later call tints that copy, so choosing colours in turn never stacks the
        // multiplies. The copy is not refreshed if the caller rewrites the array, and an equal
        // array under another reference gets a copy of its own.
        int[] orig;
        // WeakHashMap is not synchronized; the lock covers lookup and insert together, so each
        // array gets a single copy.
        synchronized (lensOriginals) {
            orig = lensOriginals.get(pixels);
            if (orig == null) {
                orig = pixels.clone();
                lensOriginals.put(pixels, orig);
            }
        }
        // Alpha comes from the stored copy, so the lens coverage stays the same whatever the
        // colour.
        for (int i = 0; i < pixels.length; i++) pixels[i] = multiply(orig[i], color, Color.alpha(orig[i]));
    }

    // blend (lip colour with its coverage alpha) becomes the lip pixels src multiplied by that colour, same alpha
    public static void colorBlendMultiply(int[] src, int[] blend) {
        int n = Math.min(src.length, blend.length);
        for (int i = 0; i < n; i++) {
            int a = Color.alpha(blend[i]);
            // multiply divides each channel product by 255: red 200 under tint red 128 gives 100.
            blend[i] = a == 0 ? 0 : multiply(src[i], blend[i], a);
        }
    }

    // Soft-light blend of blend over base; the result is in blend (same operation as the native one)
    public static void colorBlendSoftLight(int[] base, int[] blend) {
        BeautyJNI.colorBlendSoftLight(base, blend);
    }

    // draw holds the inner-mouth mask (alpha = coverage); it becomes the whitened teeth: src desaturated (less yellow)
    // and lightened, with the coverage kept only where src is bright and not red (teeth, not lips, gums or the dark mouth)
    public static void colorBlendTeeth(int[] src, int[] draw) {
        int n = Math.min(src.length, draw.length);
        for (int i = 0; i < n; i++) {
            int a = Color.alpha(draw[i]);
            if (a == 0) { draw[i] = 0; continue; }
            int c = src[i];
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c), l = lum(c);
            // bright rises from 0 at luminance 60 to 1 at 130. notRed falls from 1, when red
            // exceeds green by 40, to 0 at 80. Example: red 200 and green 140 halve the coverage.
            float bright = clamp01((l - 60) / 70f);
            float notRed = 1f - clamp01((r - g - 40) / 40f);
            int[] rgb = {r, g, b};
            for (int k = 0; k < 3; k++) {
                // Keeps 20% of each channel's distance from the luminance, then goes halfway to
                // white: luminance 150 and channel 180 give 156, then 206.
                float v = l + (rgb[k] - l) * 0.2f;
                rgb[k] = Math.round(v + (255 - v) * 0.5f);
            }
            // A slight blue lift counters the remaining yellow.
            rgb[2] = Math.min(255, rgb[2] + 6);
            draw[i] = Color.argb(Math.round(a * bright * notRed), rgb[0], rgb[1], rgb[2]);
        }
    }

    // basePix holds the foundation oval (its colour, alpha = coverage) with white drawn over the eyes, the mouth and the
    // corners. It becomes the made-up skin: src blended with the foundation colour (mode 1: soft light and some cover;
    // mode 2, the light first colour: also brightened), the coverage lowered where white marks the exceptions and
    // where src is not skin-coloured (hair, background inside the face rect).
    public static void colorBlendBase(int[] src, int[] basePix, int w, int h, int mode) {
        int n = Math.min(w * h, Math.min(src.length, basePix.length));
        Map<Integer, Integer> counts = new HashMap<>();
        int found = 0, best = 0;
        // Every third pixel is sampled, and the most frequent opaque colour is taken as the
        // foundation colour. That holds as long as the oval covers more samples than the white
        // marks.
        for (int i = 0; i < n; i += 3) {
            if (Color.alpha(basePix[i]) != 255) continue;
            int c = basePix[i] | 0xFF000000;
            Integer v = counts.get(c);
            int cnt = v == null ? 1 : v + 1;
            counts.put(c, cnt);
            if (cnt > best) { best = cnt; found = c; }
        }
        // With no opaque pixel there is no foundation to apply, so everything is cleared.
        if (best == 0) {
            for (int i = 0; i < n; i++) basePix[i] = 0;
            return;
        }
        int[] f = {Color.red(found), Color.green(found), Color.blue(found)};
        int ch = 0;
        // The channel where the foundation is lowest is where white differs from it most, so it
        // best tells how far a pixel has moved toward white.
        for (int k = 1; k < 3; k++) if (f[k] < f[ch]) ch = k;
        float span = Math.max(1, 255 - f[ch]);
        for (int i = 0; i < n; i++) {
            int b = basePix[i];
            int a = Color.alpha(b);
            if (a == 0) { basePix[i] = 0; continue; }
            int bc = ch == 0 ? Color.red(b) : ch == 1 ? Color.green(b) : Color.blue(b);
            // Example: foundation channel 105 (span 150) and pixel channel 180 give 1.6 * 0.5 =
            // 0.8. From about 199 on, a pixel counts as fully white.
            float white = clamp01(1.6f * (bc - f[ch]) / span);
            int s = src[i];
            int cover = Math.round(a * (1f - white) * skinWeight(s));
            if (cover == 0) { basePix[i] = 0; continue; }
            int[] rgb = {Color.red(s), Color.green(s), Color.blue(s)};
            for (int k = 0; k < 3; k++) {
                float sv = rgb[k] / 255f, fv = f[k] / 255f;
                // Soft light: a foundation channel of 0.5 leaves src unchanged; lighter channels
                // lighten it and darker ones darken it.
                float soft = (1 - 2 * fv) * sv * sv + 2 * fv * sv;
                // 30% of the flat foundation colour supplies the cover.
                float v = 0.7f * soft + 0.3f * fv;
                // Mode 2 moves the result another 12% toward white.
                if (mode == 2) v = v + (1 - v) * 0.12f;
                rgb[k] = Math.round(clamp01(v) * 255);
            }
            basePix[i] = Color.argb(cover, rgb[0], rgb[1], rgb[2]);
        }
    }

    // Draws the eye region (rect) of bitmap magnified about the eye's centre: strongest at the centre, fading to
    // no change at the rect's inscribed ellipse, up to about 1.6x at progress 25
    public static void enlargeEyes(Canvas canvas, Bitmap bitmap, List<Landmark> eye, Rect rect, int progress, Paint paint) {
        if (eye == null || eye.isEmpty() || rect == null || rect.isEmpty() || progress <= 0) return;
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return;
        RectF eb = bounds(eye);
        float cx = eb.centerX() - r.left, cy = eb.centerY() - r.top;
        int w = r.width(), h = r.height();
        // The radii reach only to the nearest edges of r, so the warped ellipse stays inside the
        // patch and everything outside it is copied unchanged.
        float rx = Math.min(cx, w - cx), ry = Math.min(cy, h - cy);
        if (rx < 2 || ry < 2) return;
        // At progress 25 the centre samples from 0.62 of its distance, a magnification of 1/0.62,
        // about 1.6x.
        float amount = 0.38f * clamp01(progress / 25f);
        int[] src = new int[w * h], out = new int[w * h];
        bitmap.getPixels(src, 0, w, r.left, r.top, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x - cx) / rx, dy = (y - cy) / ry;
                float d2 = dx * dx + dy * dy;
                if (d2 >= 1f) { out[y * w + x] = src[y * w + x]; continue; }
                // k reaches 1 at the ellipse's edge, so the magnified area joins the unchanged
                // surroundings without a step.
                float k = 1f - amount * (1f - d2);
                // Samples come from src and never from out, so each pixel sees the unwarped eye.
                out[y * w + x] = sample(src, w, h, cx + dx * k * rx, cy + dy * k * ry);
            }
        }
        Bitmap patch = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        patch.setPixels(out, 0, w, 0, 0, w, h);
        canvas.drawBitmap(patch, r.left, r.top, paint);
        patch.recycle();
    }

    // Lightens the eye inside path (rect coordinates) by amount (0..50): the eye is cut out of bitmap's rect through
    // the feathered path (pathPaint shape, maskPaint SRC_IN on tmp), lightened (the white more than the pupil), and
    // drawn onto dst at rect with drawPaint
    @SuppressWarnings("deprecation")
    public static void brightenEyes(Canvas dst, Canvas tmp, Bitmap bitmap, Path path, Rect rect, Paint pathPaint, Paint maskPaint,
            Paint drawPaint, int amount) {
        if (path == null || rect == null || rect.isEmpty() || amount <= 0) return;
        int w = rect.width(), h = rect.height();
        Path local = new Path(path);
        // An inverse path would fill everything outside the eye; toggling makes it fill the
        // inside.
        if (local.isInverseFillType()) local.toggleInverseFillType();
        RectF pb = new RectF();
        local.computeBounds(pb, true);
        // A path whose bounds miss the local w x h area but meet rect is taken to be in image
        // coordinates. Example: with rect (200, 300, 260, 340), a path around (230, 320) is
        // shifted by (-200, -300).
        if (!RectF.intersects(pb, new RectF(0, 0, w, h)) && RectF.intersects(pb, new RectF(rect))) {
            local.offset(-rect.left, -rect.top); // a path still in image coordinates
        }
        Paint shape = new Paint(pathPaint);
        shape.setXfermode(null);
        shape.setColor(Color.WHITE);
        shape.setAntiAlias(true);
        shape.setMaskFilter(new BlurMaskFilter(Math.max(1, h / 8f), BlurMaskFilter.Blur.NORMAL));
        Paint in = new Paint(maskPaint);
        in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        in.setAlpha(255);
        Bitmap patch = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        tmp.setBitmap(patch);
        tmp.drawPath(local, shape);
        // SRC_IN keeps the copied rect only under the feathered shape, with the shape's alpha.
        tmp.drawBitmap(bitmap, rect, new Rect(0, 0, w, h), in);
        tmp.setBitmap(null);
        int[] pix = new int[w * h];
        patch.getPixels(pix, 0, w, 0, 0, w, h);
        // An amount of 0..50 gives at most half the way to white.
        float k = clamp01(amount / 100f);
        for (int i = 0; i < pix.length; i++) {
            int c = pix[i];
            int a = Color.alpha(c);
            if (a == 0) continue;
            // Bright pixels (the white) are lifted by up to k, the darkest (the pupil) by only
            // 0.15k. Example: amount 50 and luminance 51 give 0.5 * (0.15 + 0.17) = 0.16.
            float f = k * (0.15f + 0.85f * lum(c) / 255f);
            pix[i] = Color.argb(a, lift(Color.red(c), f), lift(Color.green(c), f), lift(Color.blue(c), f));
        }
        patch.setPixels(pix, 0, w, 0, 0, w, h);
        dst.drawBitmap(patch, rect.left, rect.top, drawPaint);
        patch.recycle();
    }

    // On canvas (holding the unsmoothed image), draws at face the smoothed face dst over the skin of the face
    // (an ellipse in face, skin-coloured pixels only) with an opacity growing with progress (0..25), then adds back a
    // little of the bright detail (detail = original minus smoothed) with paint's ADD so the skin keeps some texture.
    public static void smoothenFace(Canvas canvas, Bitmap dst, Bitmap detail, Rect face, int progress, Paint paint) {
        if (dst == null || dst.isRecycled() || face == null || face.isEmpty() || progress <= 0) return;
        // dst is read from its top-left corner and must line up with face; anything beyond either
        // size is left out.
        int w = Math.min(face.width(), dst.getWidth()), h = Math.min(face.height(), dst.getHeight());
        float s = clamp01(progress / 25f);
        int[] sp = new int[w * h];
        dst.getPixels(sp, 0, w, 0, 0, w, h);
        // A detail bitmap smaller than the area is skipped entirely rather than read out of range.
        boolean hasDetail = detail != null && !detail.isRecycled() && detail.getWidth() >= w && detail.getHeight() >= h;
        int[] dp = hasDetail ? new int[w * h] : null;
        if (hasDetail) detail.getPixels(dp, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float m = ellipseWeight(x, y, w, h) * skinWeight(sp[i]) * s;
                // dst's own alpha is replaced by the mask, so only skin inside the ellipse shows,
                // at an opacity of at most s.
                sp[i] = (Math.round(m * 255) << 24) | (sp[i] & 0xFFFFFF);
                // The detail gets 35% of the same mask, so texture returns only where smoothing
                // was applied.
                if (hasDetail) dp[i] = (Math.round(m * 0.35f * 255) << 24) | (dp[i] & 0xFFFFFF);
            }
        }
        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layer.setPixels(sp, 0, w, 0, 0, w, h);
        Paint over = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(layer, face.left, face.top, over);
        if (hasDetail) {
            // The layer is rewritten with the detail only after it has been drawn.
            layer.setPixels(dp, 0, w, 0, 0, w, h);
            Paint add = new Paint(paint);
            add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            canvas.drawBitmap(layer, face.left, face.top, add);
        }
        layer.recycle();
    }

    // On canvas, redraws the face area from src (the image before acne removal) and adds the acne detail map
    // (how much each dark spot must be lightened, from getSkinRegionMap) with a strength growing with progress (0..25)
    public static void autoAcneRemove(Canvas canvas, Bitmap src, Bitmap detail, Rect face, int progress, Paint paint) {
        if (face == null || face.isEmpty()) return;
        // src is drawn at the same rect it is read from, so it must be in image coordinates.
        // Repainting first keeps repeated calls from adding detail on top of detail.
        if (src != null && !src.isRecycled()) canvas.drawBitmap(src, face, face, null);
        if (detail == null || detail.isRecycled() || progress <= 0) return;
        Paint add = new Paint(paint);
        add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        add.setAlpha(Math.round(255 * clamp01(progress / 25f)));
        // detail is placed at face's corner, so it is face-sized. Example: progress 10 adds 40% of
        // it.
        canvas.drawBitmap(detail, face.left, face.top, add);
    }

    // The square around the eye's centre used by enlargeEyes; its half side is most of the distance from the eye's
    // centre to the nose top (so the two eyes' squares stay apart), at least 0.6 of the eye's width
    public static Rect getEyeRectanglePositions(List<Landmark> eye, List<Landmark> nose, Bitmap bitmap) {
        if (eye == null || eye.isEmpty()) return new Rect();
        RectF eb = bounds(eye);
        float radius = eb.width() * 0.8f;
        if (nose != null && !nose.isEmpty()) {
            PointF top = nose.get(0).getPosition();
            // The last NOSE_TOP landmark wins; without one, the first nose landmark is used.
            for (Landmark l : nose) if (l.getType() == Landmark.NOSE_TOP) top = l.getPosition();
            float d = (float) Math.hypot(eb.centerX() - top.x, eb.centerY() - top.y);
            radius = Math.max(eb.width() * 0.6f, d * 0.9f);
        }
        Rect r = new Rect(Math.round(eb.centerX() - radius), Math.round(eb.centerY() - radius),
                Math.round(eb.centerX() + radius), Math.round(eb.centerY() + radius));
        // An eye square wholly outside the bitmap gives an empty Rect, which enlargeEyes ignores.
        if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) return new Rect();
        return r;
    }

    // bitmap is the face crop (mutable, face-sized). Finds the skin (skin colours, leaving out the eyes and brows),
    // writes that map into pixels (white = skin) and lightens the small dark spots of the skin in bitmap toward the
    // surrounding skin, so that bitmap minus the original is the acne detail map. Dark areas that fill much of their
    // neighbourhood (lips, nostrils, shadows) are features, not spots, and stay.
    public static void getSkinRegionMap(Bitmap bitmap, int[] pixels, Rect face, List<Landmark> leftEye, List<Landmark> rightEye) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), n = w * h;
        // An immutable bitmap leaves both the bitmap and pixels untouched.
        if (n == 0 || !bitmap.isMutable()) return;
        int[] pix = new int[n];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        float[] mask = new float[n];
        for (int i = 0; i < n; i++) mask[i] = skinWeight(pix[i]);
        // Eye landmarks are in image coordinates; excludeEye shifts them by face's corner.
        excludeEye(mask, w, h, leftEye, face);
        excludeEye(mask, w, h, rightEye, face);
        float[] mr = new float[n], mg = new float[n], mb = new float[n];
        for (int i = 0; i < n; i++) {
            // Colours are weighted by the skin mask before blurring, so dividing by the blurred
            // mask below gives the mean colour of nearby skin only.
            mr[i] = mask[i] * Color.red(pix[i]); mg[i] = mask[i] * Color.green(pix[i]); mb[i] = mask[i] * Color.blue(pix[i]);
        }
        // Example: a face 500 pixels on its shorter side gets a radius of 20.
        int radius = Math.max(3, Math.min(w, h) / 25);
        float[] sm = boxBlur(mask, w, h, radius);
        mr = boxBlur(mr, w, h, radius); mg = boxBlur(mg, w, h, radius); mb = boxBlur(mb, w, h, radius);
        float[] dark = new float[n];
        for (int i = 0; i < n; i++) {
            // Where less than 5% of the neighbourhood is skin the mean is unreliable, so dark
            // stays 0.
            if (sm[i] > 0.05f) {
                mr[i] /= sm[i]; mg[i] /= sm[i]; mb[i] /= sm[i];
                float d = 0.299f * mr[i] + 0.587f * mg[i] + 0.114f * mb[i] - lum(pix[i]);
                // dark is 0 up to 10 levels below the surrounding skin and 1 from 30 below.
                dark[i] = clamp01((d - 10) / 20f);
            }
        }
        float[] share = boxBlur(dark, w, h, radius);
        for (int i = 0; i < n; i++) {
            int c = pix[i];
            // Full strength where dark pixels fill at most 20% of the neighbourhood, none from
            // 40%; 30% gives half.
            float k = dark[i] * mask[i] * clamp01((0.4f - share[i]) / 0.2f);
            if (k > 0) {
                // Only lightens: each channel moves at most k (at most 1) of the way to the mean,
                // so it stays within 0..255.
                pix[i] = Color.argb(Color.alpha(c), Math.round(Color.red(c) + k * Math.max(0, mr[i] - Color.red(c))),
                        Math.round(Color.green(c) + k * Math.max(0, mg[i] - Color.green(c))),
                        Math.round(Color.blue(c) + k * Math.max(0, mb[i] - Color.blue(c))));
            }
            // Only as many map pixels as pixels can hold are written. Multiplying the grey value
            // by 0x010101 sets red, green and blue alike.
            if (i < pixels.length) pixels[i] = 0xFF000000 | (Math.round(mask[i] * 255) * 0x010101);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
    }

    // lowers the skin mask around one eye (face coordinates from image coordinates), brow included, with soft edges
    private static void excludeEye(float[] mask, int w, int h, List<Landmark> eye, Rect face) {
        if (eye == null || eye.isEmpty()) return;
        RectF eb = bounds(eye);
        eb.offset(-face.left, -face.top);
        // At least 4 pixels, so the feather width is never zero.
        float ew = Math.max(eb.width(), 4);
        // The box reaches 0.35 eye widths to each side, 0.9 upward to take in the brow, and 0.15
        // downward.
        RectF ex = new RectF(eb.left - ew * 0.35f, eb.top - ew * 0.9f, eb.right + ew * 0.35f, eb.bottom + ew * 0.15f);
        float feather = ew * 0.2f;
        int x0 = Math.max(0, (int) (ex.left - feather)), x1 = Math.min(w, (int) Math.ceil(ex.right + feather));
        int y0 = Math.max(0, (int) (ex.top - feather)), y1 = Math.min(h, (int) Math.ceil(ex.bottom + feather));
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                float dx = Math.max(0, Math.max(ex.left - x, x - ex.right)), dy = Math.max(0, Math.max(ex.top - y, y - ex.bottom));
                // 0 inside the box, rising to 1 at feather distance from it; multiplying leaves
                // the rest of the mask as it was.
                float out = clamp01((float) Math.hypot(dx, dy) / feather);
                mask[y * w + x] *= out;
            }
        }
    }

    // box filter of the given radius, separable, edges clamped
    private static float[] boxBlur(float[] in, int w, int h, int r) {
        float[] tmp = new float[in.length], out = new float[in.length];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            float sum = 0;
            // The first window holds 2r + 1 samples, with edge pixels repeated for positions
            // outside the row.
            for (int x = -r; x <= r; x++) sum += in[row + clamp(x, 0, w - 1)];
            for (int x = 0; x < w; x++) {
                tmp[row + x] = sum / (2 * r + 1);
                // Sliding the window adds the entering sample and drops the leaving one, so the
                // cost per pixel does not depend on r. in must hold w * h values.
                sum += in[row + Math.min(w - 1, x + r + 1)] - in[row + Math.max(0, x - r)];
            }
        }
        for (int x = 0; x < w; x++) {
            float sum = 0;
            for (int y = -r; y <= r; y++) sum += tmp[clamp(y, 0, h - 1) * w + x];
            for (int y = 0; y < h; y++) {
                out[y * w + x] = sum / (2 * r + 1);
                sum += tmp[Math.min(h - 1, y + r + 1) * w + x] - tmp[Math.max(0, y - r) * w + x];
            }
        }
        return out;
    }

    // 1 for skin colours (YCbCr box of skin tones), falling to 0 just outside it and for very dark pixels
    private static float skinWeight(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        float y = 0.299f * r + 0.587f * g + 0.114f * b;
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        // out is how far Cb lies outside 77..127 or Cr outside 133..173; the weight reaches 0 at 8
        // beyond.
        float out = Math.max(Math.max(77 - cb, cb - 127), Math.max(133 - cr, cr - 173));
        // Luminance 50 or below gives 0, and 75 or above gives full weight.
        return clamp01(1 - out / 8f) * clamp01((y - 50) / 25f);
    }

    // 1 well inside the ellipse inscribed in w x h, falling to 0 at its edge
    private static float ellipseWeight(int x, int y, int w, int h) {
        float dx = (x + 0.5f - w / 2f) / (w / 2f), dy = (y + 0.5f - h / 2f) / (h / 2f);
        // 1 within 0.8 of the radius and 0 at the edge: the centre gives 1, and a point at 0.9
        // gives 0.5.
        return clamp01((1f - (float) Math.sqrt(dx * dx + dy * dy)) / 0.2f);
    }

    private static int sample(int[] src, int w, int h, float x, float y) {
        x = Math.max(0, Math.min(w - 1, x));
        y = Math.max(0, Math.min(h - 1, y));
        int x0 = (int) x, y0 = (int) y, x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float fx = x - x0, fy = y - y0;
        int c00 = src[y0 * w + x0], c10 = src[y0 * w + x1], c01 = src[y1 * w + x0], c11 = src[y1 * w + x1];
        int res = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            float top = ((c00 >>> shift) & 0xFF) * (1 - fx) + ((c10 >>> shift) & 0xFF) * fx;
            float bottom = ((c01 >>> shift) & 0xFF) * (1 - fx) + ((c11 >>> shift) & 0xFF) * fx;
            res |= Math.round(top * (1 - fy) + bottom * fy) << shift;
        }
        return res;
    }

    private static RectF bounds(List<Landmark> points) {
        RectF r = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (Landmark l : points) r.union(l.getPosition().x, l.getPosition().y);
        return r;
    }

    private static int multiply(int c, int tint, int alpha) {
        return Color.argb(alpha, Color.red(c) * Color.red(tint) / 255, Color.green(c) * Color.green(tint) / 255,
                Color.blue(c) * Color.blue(tint) / 255);
    }

    private static int percentile(int[] hist, int count) {
        int acc = 0;
        for (int i = 0; i < 256; i++) {
            acc += hist[i];
            // Example: level counts 30, 20, 50 with count 40 give level 1.
            if (acc > count) return i;
        }
        return 255;
    }

    private static int lum(int c) {
        // Integer luminance with the Rec. 601 weights, in 0..255.
        return (299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000;
    }

    private static int lift(int v, float f) {
        // Moves v the share f of the way to 255.
        return Math.min(255, Math.round(v + (255 - v) * f));
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
