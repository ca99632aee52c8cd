/*
 * Holds a public purchase flag and a pro check that returns false for any context.
 */
package makeup.facebeauty.camera.photo.filters.supportApp;

import android.content.Context;

public class CommonLibrary {

    public static boolean purchased=false;

        public static boolean isAppPro(Context mContext)
        {
            return false;
        }
}
