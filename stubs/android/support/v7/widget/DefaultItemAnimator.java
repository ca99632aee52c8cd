// Stand-in for the Android Support Library's DefaultItemAnimator (not served here): accepted and unused,
// since the stand-in RecyclerView does not animate its items.
package android.support.v7.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
