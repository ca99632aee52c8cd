package makeup.facebeauty.camera.photo.filters.utilsApp;

import android.content.Context;

public class Utility {

    // The longest image side that count images, each held in several ARGB copies while editing, fit in memory, at most maxSize
    public static int maxSizeForDimension(Context context, int count, float maxSize) {
        // The divisor is 4 bytes per ARGB pixel times 16 copies per image. With a 256 MiB heap and
        // count 1 this is sqrt(4194304) = 2048.
        double side = Math.sqrt(Runtime.getRuntime().maxMemory() / (count * 4.0 * 16));
        return (int) Math.min(maxSize, side);
    }
}
