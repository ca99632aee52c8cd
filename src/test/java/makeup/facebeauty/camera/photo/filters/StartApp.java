/*
 * Runs the app under Robolectric as a launcher, not as a check, with no assertions. It builds the
 * home screen and, when the photo system property names a file, answers the gallery request with
 * that file and builds the editor from the intent the home screen starts. It saves a PNG
 * screenshot of each screen. Permissions and mounted storage are set first, and settle runs after
 * each screen is built so that queued work is done before drawing.
 */
package makeup.facebeauty.camera.photo.filters;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.elvalia.beautylib.MainEditingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import makeup.facebeauty.camera.photo.filters.mainAct.MainActivity;

// The start: mvn test -Dtest=StartApp [-Dphoto=<image file>]
// Opens the home screen; given a photo, picks it as the gallery's answer and opens the editor with it.
// Writes a screenshot of each screen into target/screenshots.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        screenshot(home, "home");

        String photo = System.getProperty("photo");
        // Without a photo, the run ends after the home screenshot.
        if (photo == null || photo.isEmpty()) {
            return;
        }
        home.findViewById(R.id.btnGallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
        Intent edit = shadowOf(home).getNextStartedActivity();
        // The editor is built from the intent the home screen started, so it receives the same
        // extras that launch carried.
        MainEditingActivity editor = Robolectric.buildActivity(MainEditingActivity.class, edit).setup().get();
        settle();
        screenshot(editor, "editor");
    }

    /**
     * Five rounds of draining the background executor and then the main looper, so work that one
     * side posts to the other also runs; anything still queued after five rounds is left.
     */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the output path is relative to the
        // working directory.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the " + name + " screen: " + file.getAbsolutePath());
    }
}
