/*
 * Static helpers: one loads the bundled Dosis regular typeface from the app assets, and the other
 * reports whether the device has a connected active network.
 */
package makeup.facebeauty.camera.photo.filters.supportApp;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppSupportedClass {
    public static Typeface getTypeFace(Context context,int fontNumber){
        // Every font number currently maps to the same regular font
        switch (fontNumber){
            case 0:{
                return Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular.ttf");
            }
            default:{
                return Typeface.createFromAsset(context.getAssets(), "fonts/Dosis-Regular.ttf");
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network, getActiveNetworkInfo returns null, which gives false.
     */
    public static boolean checkConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
