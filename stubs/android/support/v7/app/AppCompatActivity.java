// Stand-in for the Android Support Library's AppCompatActivity (not served here): the support action bar
// hands on to the platform action bar (Activity.setActionBar / getActionBar).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // This is never null here; the library gives null when there is no action bar.
        return new ActionBar(getActionBar());
    }
}
