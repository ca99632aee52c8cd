/*
 * Decodes the image file at a path into a full-size Bitmap with no scaling.
 */
package makeup.facebeauty.camera.photo.filters.utilsApp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileUtils {

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
