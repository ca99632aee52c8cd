// Stand-in for the native library people_det behind BeautyJNI (not served here): a Robolectric shadow in plain
// Java for the natives the app calls. The pixel work is real (bilateral filter, detail map, circle inpainting,
// soft-light blend, darkest spot of an eye); the face finder is a plain stand-in: it takes the largest
// skin-coloured blob of the photo as the face and places the 43 landmarks by fixed proportions of its rectangle.
package com.elvalia.beautylib;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;

@Implements(BeautyJNI.class)
public class ShadowBeautyJNI {

    // x,y of landmarks 0..42 as fractions of the face rectangle's width and height (frontal face, left = smaller x)
    private static final float[] LANDMARKS = {
            0.02f, 0.35f, 0.02f, 0.60f, 0.12f, 0.80f, 0.88f, 0.80f, 0.98f, 0.60f, 0.98f, 0.35f,  // 0..5 ears, cheeks
            0.50f, 0.38f, 0.50f, 0.60f, 0.42f, 0.63f, 0.50f, 0.65f, 0.58f, 0.63f,              // 6..10 nose
            0.21f, 0.38f, 0.255f, 0.352f, 0.345f, 0.352f, 0.39f, 0.38f, 0.345f, 0.408f, 0.255f, 0.408f, // 11..16
            0.61f, 0.38f, 0.655f, 0.352f, 0.745f, 0.352f, 0.79f, 0.38f, 0.745f, 0.408f, 0.655f, 0.408f, // 17..22
            0.32f, 0.78f, 0.36f, 0.745f, 0.43f, 0.73f, 0.50f, 0.735f, 0.57f, 0.73f, 0.64f, 0.745f,  // 23..28
            0.68f, 0.78f, 0.64f, 0.815f, 0.57f, 0.83f, 0.50f, 0.835f, 0.43f, 0.83f, 0.36f, 0.815f,  // 29..34
            0.35f, 0.78f, 0.42f, 0.79f, 0.50f, 0.792f, 0.58f, 0.79f,                            // 35..38
            0.65f, 0.78f, 0.58f, 0.772f, 0.50f, 0.77f, 0.42f, 0.772f};                          // 39..42

    private static String datFilePath;
    private static int[] faceRect = new int[0];

    @Resetter
    public static void reset() {
        datFilePath = null;
        faceRect = new int[0];
    }

    @Implementation
    protected static void jniNativeClassInit(String path) {
        datFilePath = path;
    }

    // Largest 8-connected blob of skin pixels on a grid of at most ~300 cells a side; 0 faces when it is tiny
    @Implementation
    protected static int jniFaceDetectInit(Bitmap bitmap, String path) {
        faceRect = new int[0];
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight(), step = Math.max(1, (Math.max(w, h) + 299) / 300);
        int gw = (w + step - 1) / step, gh = (h + step - 1) / step;
        boolean[] skin = new boolean[gw * gh];
        int[] row = new int[w];
        for (int gy = 0; gy < gh; gy++) {
            bitmap.getPixels(row, 0, w, 0, gy * step, w, 1);
            for (int gx = 0; gx < gw; gx++) {
                skin[gy * gw + gx] = isSkin(row[gx * step]);
            }
        }
        int[] queue = new int[gw * gh], box = null;
        int best = 0;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start]) {
                continue;
            }
            int head = 0, tail = 1, minX = gw, minY = gh, maxX = -1, maxY = -1;
            queue[0] = start;
            skin[start] = false;
            while (head < tail) {
                int cx = queue[head] % gw, cy = queue[head++] / gw;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minY = Math.min(minY, cy);
                maxY = Math.max(maxY, cy);
                for (int ny = Math.max(0, cy - 1); ny <= Math.min(gh - 1, cy + 1); ny++) {
                    for (int nx = Math.max(0, cx - 1); nx <= Math.min(gw - 1, cx + 1); nx++) {
                        if (skin[ny * gw + nx]) {
                            skin[ny * gw + nx] = false;
                            queue[tail++] = ny * gw + nx;
                        }
                    }
                }
            }
            if (tail > best) {
                best = tail;
                box = new int[] {minX, minY, maxX, maxY};
            }
        }
        // ignore noise: the blob must cover at least 0.3% of the photo (and 25 cells)
        if (box == null || best < Math.max(25, gw * gh / 300)) {
            return 0;
        }
        // the blob's edge lies between a skin sample and the next sample out: take the middle
        int half = (step - 1) / 2;
        int left = Math.max(0, box[0] * step - half), top = Math.max(0, box[1] * step - half);
        int right = Math.min(w, box[2] * step + 1 + half), bottom = Math.min(h, box[3] * step + 1 + half);
        // a bare neck below the face makes the blob too tall: keep a face-like height
        if (bottom - top > 1.6f * (right - left)) {
            bottom = top + Math.round(1.35f * (right - left));
        }
        faceRect = new int[] {left, top, right, bottom};
        return 1;
    }

    // Kovac's RGB rule for skin in daylight and the Chai-Ngan YCbCr box, both required (red lips fail Cr <= 173)
    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        if ((c >>> 24) < 128 || r <= 95 || g <= 40 || b <= 20 || r - g <= 15 || r <= b
                || r - Math.min(g, b) <= 15) {
            return false;
        }
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    @Implementation
    protected static int[] jniGetFaceRect() {
        return faceRect.clone();
    }

    @Implementation
    protected static int[] jniGetFaceLandmarks(int index) {
        int[] points = new int[LANDMARKS.length];
        if (index < 0 || 4 * index + 3 >= faceRect.length) {
            return points;
        }
        int left = faceRect[4 * index], top = faceRect[4 * index + 1];
        int w = faceRect[4 * index + 2] - left, h = faceRect[4 * index + 3] - top;
        for (int i = 0; i < LANDMARKS.length; i += 2) {
            points[i] = left + Math.round(LANDMARKS[i] * w);
            points[i + 1] = top + Math.round(LANDMARKS[i + 1] * h);
        }
        return points;
    }

    // Darkest spot of the rect (luminance after a box blur of a sixth of its size), ties going to the one nearest
    // the centre. Returned relative to the rect's left/top: the only caller (BeautyView.initEyeColor) adds them.
    @Implementation
    protected static int[] jniGetEyeBallPosition(Bitmap bitmap, int left, int top, int width, int height) {
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        int x0 = clamp(left, 0, bw), y0 = clamp(top, 0, bh);
        int rw = clamp(left + width, 0, bw) - x0, rh = clamp(top + height, 0, bh) - y0;
        if (rw <= 0 || rh <= 0) {
            return new int[] {clamp(left + width / 2, 0, bw - 1) - left, clamp(top + height / 2, 0, bh - 1) - top};
        }
        int[] px = new int[rw * rh];
        bitmap.getPixels(px, 0, rw, x0, y0, rw, rh);
        int[] sum = new int[(rw + 1) * (rh + 1)];
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                int c = px[y * rw + x];
                int lum = (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
                sum[(y + 1) * (rw + 1) + x + 1] = lum + sum[y * (rw + 1) + x + 1] + sum[(y + 1) * (rw + 1) + x]
                        - sum[y * (rw + 1) + x];
            }
        }
        int k = Math.max(1, Math.min(rw, rh) / 6);
        float best = Float.MAX_VALUE, bestDist = Float.MAX_VALUE;
        int bx = 0, by = 0;
        for (int y = 0; y < rh; y++) {
            for (int x = 0; x < rw; x++) {
                int ax = Math.max(0, x - k), ay = Math.max(0, y - k);
                int ex = Math.min(rw, x + k + 1), ey = Math.min(rh, y + k + 1);
                float avg = (sum[ey * (rw + 1) + ex] - sum[ay * (rw + 1) + ex] - sum[ey * (rw + 1) + ax]
                        + sum[ay * (rw + 1) + ax]) / (float) ((ex - ax) * (ey - ay));
                float dist = (x - rw / 2f) * (x - rw / 2f) + (y - rh / 2f) * (y - rh / 2f);
                if (avg < best - 1e-3f || (avg <= best + 1e-3f && dist < bestDist)) {
                    best = avg;
                    bestDist = dist;
                    bx = x;
                    by = y;
                }
            }
        }
        return new int[] {x0 + bx - left, y0 + by - top};
    }

    // The caller passes a 2r x 2r crop around the touched circle, x = r and y = 3: the inscribed circle of radius x
    // is filled from the band of pixels up to y outside it, each pixel the inverse-square-distance weighted mean
    // of the band (Shepard interpolation: smooth inside, continuous with the surroundings).
    @Implementation
    protected static void jniInpaintRegion(Bitmap bitmap, int x, int y) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        float radius = Math.min(x, Math.min(w, h) / 2f), outer = radius + Math.max(1, y);
        if (radius <= 0) {
            return;
        }
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[] band = new int[w * h];
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            float dx = i % w + 0.5f - w / 2f, dy = i / w + 0.5f - h / 2f, d2 = dx * dx + dy * dy;
            if (d2 >= radius * radius && d2 < outer * outer) {
                band[n++] = i;
            }
        }
        int stride = Math.max(1, n / 512);
        for (int i = 0; n > 0 && i < px.length; i++) {
            float dx = i % w + 0.5f - w / 2f, dy = i / w + 0.5f - h / 2f;
            if (dx * dx + dy * dy >= radius * radius) {
                continue;
            }
            float sa = 0, sr = 0, sg = 0, sb = 0, sw = 0;
            for (int k = 0; k < n; k += stride) {
                int bx = band[k] % w - i % w, by = band[k] / w - i / w, c = px[band[k]];
                float wt = 1f / (bx * bx + by * by);
                sa += wt * (c >>> 24);
                sr += wt * ((c >> 16) & 0xff);
                sg += wt * ((c >> 8) & 0xff);
                sb += wt * (c & 0xff);
                sw += wt;
            }
            px[i] = Math.round(sa / sw) << 24 | Math.round(sr / sw) << 16 | Math.round(sg / sw) << 8
                    | Math.round(sb / sw);
        }
        writePixels(bitmap, px);
    }

    // An immutable bitmap (e.g. a Bitmap.createBitmap crop) refuses setPixels; copyPixelsFromBuffer takes it
    private static void writePixels(Bitmap bitmap, int[] px) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (bitmap.isMutable()) {
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
            return;
        }
        Bitmap tmp = Bitmap.createBitmap(w, h, bitmap.getConfig());
        tmp.setPixels(px, 0, w, 0, 0, w, h);
        ByteBuffer buffer = ByteBuffer.allocate(tmp.getByteCount());
        tmp.copyPixelsToBuffer(buffer);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        tmp.recycle();
    }

    // Per channel: spatial Gaussian (sigma radius/2) times a range Gaussian whose sigma is 6 * sigma levels of 255
    // (the app passes 3, 4: sigma 24, so skin noise flattens and eye, brow and lip edges stay). Alpha is kept.
    @Implementation
    protected static int[] jniApplyBilateralFilter(int[] pixels, int width, int height, int radius, int sigma) {
        int r = Math.max(0, radius), size = 2 * r + 1;
        float ss = Math.max(0.5f, r / 2f), sr = Math.max(1f, 6f * sigma);
        float[] spatial = new float[size * size];
        for (int i = 0; i < spatial.length; i++) {
            int dx = i % size - r, dy = i / size - r;
            spatial[i] = (float) Math.exp(-(dx * dx + dy * dy) / (2 * ss * ss));
        }
        float[] range = new float[256];
        for (int d = 0; d < 256; d++) {
            range[d] = (float) Math.exp(-(d * d) / (2 * sr * sr));
        }
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int cr = (c >> 16) & 0xff, cg = (c >> 8) & 0xff, cb = c & 0xff;
                float tr = 0, tg = 0, tb = 0, wr = 0, wg = 0, wb = 0;
                for (int dy = Math.max(-r, -y); dy <= Math.min(r, height - 1 - y); dy++) {
                    for (int dx = Math.max(-r, -x); dx <= Math.min(r, width - 1 - x); dx++) {
                        int n = pixels[(y + dy) * width + x + dx];
                        float s = spatial[(dy + r) * size + dx + r];
                        int nr = (n >> 16) & 0xff, ng = (n >> 8) & 0xff, nb = n & 0xff;
                        float a = s * range[Math.abs(nr - cr)], b = s * range[Math.abs(ng - cg)];
                        float e = s * range[Math.abs(nb - cb)];
                        tr += a * nr;
                        wr += a;
                        tg += b * ng;
                        wg += b;
                        tb += e * nb;
                        wb += e;
                    }
                }
                out[y * width + x] = (c & 0xff000000) | Math.round(tr / wr) << 16 | Math.round(tg / wg) << 8
                        | Math.round(tb / wb);
            }
        }
        return out;
    }

    // first = first - second per channel, clamped to 0..255, alpha of first kept (the callers add it back with ADD)
    @Implementation
    protected static void jniGenerateDetailMapArray(int[] pixels, int[] detailMap) {
        int n = Math.min(pixels.length, detailMap.length);
        for (int i = 0; i < n; i++) {
            int a = pixels[i], b = detailMap[i];
            pixels[i] = (a & 0xff000000)
                    | Math.max(0, ((a >> 16) & 0xff) - ((b >> 16) & 0xff)) << 16
                    | Math.max(0, ((a >> 8) & 0xff) - ((b >> 8) & 0xff)) << 8
                    | Math.max(0, (a & 0xff) - (b & 0xff));
        }
    }

    // W3C soft light of blend over base, per channel. base gets the result mixed in by the blend's alpha, its own
    // alpha kept; blend gets the plain result with its own alpha, since BlushTask draws that array (the blush
    // layer) over the photo and throws base away.
    @Implementation
    protected static void jniColorBlendSoftLight(int[] base, int[] blend) {
        int n = Math.min(base.length, blend.length);
        for (int i = 0; i < n; i++) {
            int a = base[i], b = blend[i];
            float alpha = (b >>> 24) / 255f;
            int layer = b & 0xff000000, mixed = a & 0xff000000;
            for (int shift = 16; shift >= 0; shift -= 8) {
                float cb = ((a >> shift) & 0xff) / 255f, cs = ((b >> shift) & 0xff) / 255f;
                float d = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float) Math.sqrt(cb);
                float res = cs <= 0.5f ? cb - (1 - 2 * cs) * cb * (1 - cb) : cb + (2 * cs - 1) * (d - cb);
                layer |= Math.round(res * 255) << shift;
                mixed |= Math.round((cb + (res - cb) * alpha) * 255) << shift;
            }
            base[i] = mixed;
            blend[i] = layer;
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
