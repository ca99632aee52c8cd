// Stand-in for the Android Design Support Library's FloatingActionButton (not served here): a platform
// ImageButton whose hide()/show() switch it between GONE and VISIBLE (no animation).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hide() {
        // This is immediate, where the library animates the hide.
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }
}
