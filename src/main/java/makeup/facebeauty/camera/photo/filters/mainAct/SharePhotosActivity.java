/*
 * Shows the image whose file path comes in the StringPath extra and, on click, offers that same
 * file to other apps as a JPEG through a system chooser.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import makeup.facebeauty.camera.photo.filters.R;

public class SharePhotosActivity extends BaseActivity {

    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // The path is kept in a field so the click handler shares exactly the file that is shown.
        path = getIntent().getStringExtra("StringPath");
        ((ImageView) findViewById(R.id.ivSharePhoto)).setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public void mOnClickCall(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
}
