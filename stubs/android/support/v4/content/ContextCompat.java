// Stand-in for the Android Support Library's ContextCompat (not served here): the permission check,
// handed on to the platform Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
