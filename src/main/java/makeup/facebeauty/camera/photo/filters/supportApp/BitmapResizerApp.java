package makeup.facebeauty.camera.photo.filters.supportApp;

import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.File;

public class BitmapResizerApp {

    // The size the image will have with its longer side at most maxSize, or (-1, -1) when it is not an image
    public static Point decodeFileSize(File file, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is read and no pixels are allocated, so a large photo costs no memory
        // here.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A file that cannot be decoded leaves a non-positive width or height.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return new Point(-1, -1);
        }
        // The scale is capped at 1, so an image is never enlarged. For example, 4000 x 3000 with
        // maxSize 1500 gives a scale of 0.375 and a size of 1500 x 1125.
        float scale = Math.min(1f, (float) maxSize / Math.max(options.outWidth, options.outHeight));
        return new Point(Math.round(options.outWidth * scale), Math.round(options.outHeight * scale));
    }
}
