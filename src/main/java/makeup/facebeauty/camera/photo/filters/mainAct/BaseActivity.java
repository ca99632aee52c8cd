/*
 * Adds one helper to AppCompatActivity that loads a banner into a given AdView with a default,
 * empty ad request.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BaseActivity extends AppCompatActivity {

    public void loadBannerAds(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
