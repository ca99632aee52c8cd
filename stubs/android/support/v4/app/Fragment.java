// Stand-in for the Android Support Library's Fragment (not served here): the platform android.app.Fragment.
package android.support.v4.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
