package makeup.facebeauty.camera.photo.filters.customAppView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import makeup.facebeauty.camera.photo.filters.supportApp.AppSupportedClass;

public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(AppSupportedClass.getTypeFace(context, 0));
    }
}
