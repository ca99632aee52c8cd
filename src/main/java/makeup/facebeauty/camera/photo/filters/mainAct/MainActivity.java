/*
 * Home screen that, when created, constructs the beauty library's loader, asks the full-screen ad
 * helper to load, and fills the banner found by getAdViewId. Clicks sent to mOnClickCall choose
 * the gallery, the camera or the saved-photos screen by view id. startShaderActivity passes the
 * chosen image path and a memory-based size limit to the library's editing activity. The gallery
 * container, showcase image and showcase overrides return 0, an empty array and false.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvalia.beautylib.BeautyLoader;
import com.elvalia.beautylib.MainEditingActivity;
import com.google.android.gms.ads.AdView;

import makeup.facebeauty.camera.photo.filters.R;
import makeup.facebeauty.camera.photo.filters.supportApp.FullAdsManage;
import makeup.facebeauty.camera.photo.filters.utilsApp.Utility;

public class MainActivity extends MainSubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BeautyLoader(this);
        FullAdsManage.loadFullScreenAd(this);
        // The layout must hold R.id.adView as an AdView; otherwise the cast fails or loadBannerAds
        // calls loadAd on null.
        loadBannerAds((AdView) findViewById(getAdViewId()));
    }

    @Override
    protected int getAdViewId() {
        return R.id.adView;
    }

    @Override
    protected int galleryFragmentContainerId() {
        return 0;
    }

    @Override
    protected int getShowCaseImageViewId() {
        return 0;
    }

    @Override
    protected int[] getShowCaseImageArray() {
        return new int[0];
    }

    @Override
    protected boolean isShowCaseActive() {
        return false;
    }

    @Override
    public void mOnClickCall(View view) {
        int id = view.getId();
        if (id == R.id.btnGallery) {
            openGallery(102);
        } else if (id == R.id.btnCamera) {
            takePhoto(51);
        } else if (id == R.id.btnMyCreation) {
            startActivity(new Intent(this, MyCreationPhotosActivity.class));
        }
    }

    @Override
    protected void startShaderActivity() {
        Intent intent = new Intent(this, MainEditingActivity.class);
        intent.putExtra("selectedImagePath", imageLoader.selectedImagePath);
        // With count 1 the limit is min(1500, sqrt(maxMemory / 64)). A 64 MiB heap gives
        // sqrt(1048576) = 1024, and any heap of about 137 MiB or more is capped at 1500; the tests
        // open the editor with MAX_SIZE 1500 directly.
        intent.putExtra("MAX_SIZE", Utility.maxSizeForDimension(this, 1, 1500.0F));
        startActivity(intent);
    }

    @Override
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }
}
