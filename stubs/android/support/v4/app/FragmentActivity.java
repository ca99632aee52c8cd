// Stand-in for the Android Support Library's FragmentActivity (not served here): the platform Activity,
// whose support fragment manager hands on to the platform FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
