// Stand-in for the Android Support Library's MenuBuilder (not served here): empty; the app only checks
// with Class.forName that it exists before using the support action bar.
package android.support.v7.view.menu;

public class MenuBuilder {
}
