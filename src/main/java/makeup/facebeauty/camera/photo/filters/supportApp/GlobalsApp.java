/*
 * Collects the absolute paths of image files found directly in one folder into a single shared
 * static list.
 */
package makeup.facebeauty.camera.photo.filters.supportApp;

import java.io.File;
import java.util.ArrayList;

public class GlobalsApp {

    public static ArrayList<String> IMAGEALLARY = new ArrayList<>();

    public static void listAllImages(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable directory, and the list is then left as
        // it was.
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lower-casing makes the extension check case-insensitive; subfolders are not entered,
            // and calling again appends duplicates.
            String name = file.getName().toLowerCase();
            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                IMAGEALLARY.add(file.getAbsolutePath());
            }
        }
    }
}
