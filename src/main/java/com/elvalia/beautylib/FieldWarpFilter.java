package com.elvalia.beautylib;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

// Line-pair field warping (Beier and Neely, "Feature-Based Image Metamorphosis", 1992).
// Each pair tells where a feature was (in line) and where it goes (out line). A destination pixel
// takes its position relative to every out line (along it and across it), finds the point with the
// same relative position on the matching in line, and samples the source at the weighted mean of
// those points: pixels near a line follow that line most.
public class FieldWarpFilter {

    // weight = (length^POWER / (NEAR + distance))^STRENGTH
    private static final float NEAR = 0.001f;
    private static final float POWER = 1f;
    private static final float STRENGTH = 2f;

    private Line[] inLines;
    private Line[] outLines;

    public FieldWarpFilter() {
    }

    public static class Line {
        public int x1;
        public int y1;
        public int x2;
        public int y2;

        public Line(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }
    }

    public Line[] getInLines() {
        return inLines;
    }

    public void setInLines(Line[] inLines) {
        this.inLines = inLines;
    }

    // The live array: callers replace single out lines in its slots
    public Line[] getOutLines() {
        return outLines;
    }

    public void setOutLines(Line[] outLines) {
        this.outLines = outLines;
    }

    // Warps the top-left w x h area of the bitmap in place. The bitmap may be immutable, so the
    // result goes back through copyPixelsFromBuffer, which only needs the pixels in the bitmap's own
    // memory layout. A pair whose out line is still missing keeps its in line (that part stays put);
    // a pair without an in line is left out.
    public void filter(Bitmap bitmap, int w, int h) {
        if (bitmap == null || bitmap.isRecycled() || inLines == null || outLines == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        w = Math.min(w, width);
        h = Math.min(h, height);
        if (w <= 0 || h <= 0) {
            return;
        }
        // Lines beyond the shorter array are ignored.
        int count = Math.min(inLines.length, outLines.length);
        // per pair: out line start, direction, length; in line start, direction, length
        float[][] pairs = new float[count][];
        int used = 0;
        for (int i = 0; i < count; i++) {
            Line in = inLines[i];
            // A missing out line takes its in line, so the pair holds that area still.
            Line out = outLines[i] != null ? outLines[i] : in;
            if (in == null) {
                continue;
            }
            float dx = out.x2 - out.x1;
            float dy = out.y2 - out.y1;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length out line is skipped, because u divides by its squared length.
            if (length == 0) {
                continue;
            }
            float sdx = in.x2 - in.x1;
            float sdy = in.y2 - in.y1;
            float sLength = (float) Math.sqrt(sdx * sdx + sdy * sdy);
            float weight = (float) Math.pow(length, POWER);
            pairs[used++] = new float[]{out.x1, out.y1, dx, dy, length, in.x1, in.y1, sdx, sdy, sLength, weight};
        }
        if (used == 0) {
            return;
        }

        int[] src = new int[width * height];
        bitmap.getPixels(src, 0, width, 0, 0, width, height);
        // Pixels outside w x h keep their values. Every sample reads src, so each pixel sees the
        // unwarped image.
        int[] dst = src.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sumX = 0;
                float sumY = 0;
                float sumWeight = 0;
                for (int i = 0; i < used; i++) {
                    float[] p = pairs[i];
                    float px = x - p[0];
                    float py = y - p[1];
                    float dx = p[2];
                    float dy = p[3];
                    float length = p[4];
                    // position along the out line (0 at its start, 1 at its end) and signed distance across it
                    float u = (px * dx + py * dy) / (length * length);
                    float v = (py * dx - px * dy) / length;
                    float sx;
                    float sy;
                    if (p[9] != 0) {
                        sx = p[5] + u * p[7] - v * p[8] / p[9];
                        sy = p[6] + u * p[8] + v * p[7] / p[9];
                    } else {
                        // An in line of zero length has no direction, so the point is placed v
                        // across along the out line's perpendicular.
                        sx = p[5] - v * dy / length;
                        sy = p[6] + v * dx / length;
                    }
                    float distance;
                    // Past either end the distance is to the nearer endpoint; alongside the line
                    // it is |v|.
                    if (u < 0) {
                        distance = (float) Math.sqrt(px * px + py * py);
                    } else if (u > 1) {
                        float qx = x - (p[0] + dx);
                        float qy = y - (p[1] + dy);
                        distance = (float) Math.sqrt(qx * qx + qy * qy);
                    } else {
                        distance = Math.abs(v);
                    }
                    // NEAR keeps the weight finite on the line itself. Example: length 10 at
                    // distance 5 gives (10 / 5.001)^2, about 4; at distance 1 it gives about 100.
                    float weight = p[10] / (NEAR + distance);
                    weight = (float) Math.pow(weight, STRENGTH);
                    sumX += (sx - x) * weight;
                    sumY += (sy - y) * weight;
                    sumWeight += weight;
                }
                // Every weight is positive, so sumWeight is never zero.
                dst[y * width + x] = sample(src, width, height, x + sumX / sumWeight, y + sumY / sumWeight);
            }
        }

        // Through a mutable twin in the same config, whose raw pixels match the bitmap's layout
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        // createBitmap returns a mutable bitmap, which setPixels needs.
        Bitmap twin = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        twin.setHasAlpha(bitmap.hasAlpha());
        twin.setPixels(dst, 0, width, 0, 0, width, height);
        if (config != Bitmap.Config.ARGB_8888) {
            // The copy converts to the bitmap's own config, so its raw bytes match the bitmap's
            // layout.
            Bitmap converted = twin.copy(config, false);
            twin.recycle();
            twin = converted;
        }
        // A failed conversion or a different row size leaves the bitmap unchanged.
        if (twin == null || twin.getRowBytes() != bitmap.getRowBytes()) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(twin.getByteCount());
        twin.copyPixelsToBuffer(buffer);
        twin.recycle();
        // copyPixelsToBuffer advances the position; without the rewind, copyPixelsFromBuffer would
        // start at the end.
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
    }

    // Bilinear sample of ARGB pixels; positions outside the image take the nearest edge
    private static int sample(int[] pixels, int width, int height, float x, float y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(x0 + 1, width - 1);
        int y1 = Math.min(y0 + 1, height - 1);
        float fx = x - x0;
        float fy = y - y0;
        int p00 = pixels[y0 * width + x0];
        int p10 = pixels[y0 * width + x1];
        int p01 = pixels[y1 * width + x0];
        int p11 = pixels[y1 * width + x1];
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float top = ((p00 >>> shift) & 0xff) * (1 - fx) + ((p10 >>> shift) & 0xff) * fx;
            float bottom = ((p01 >>> shift) & 0xff) * (1 - fx) + ((p11 >>> shift) & 0xff) * fx;
            int channel = Math.round(top * (1 - fy) + bottom * fy);
            result |= Math.min(255, channel) << shift;
        }
        return result;
    }
}
