// Stand-in for the Android Support Library's ActionBar (not served here): wraps the platform ActionBar,
// which may be absent (then the calls do nothing).
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }
}
