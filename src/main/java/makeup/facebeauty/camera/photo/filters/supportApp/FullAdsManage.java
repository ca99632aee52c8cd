/*
 * Throttles interstitial ads with a per-screen click counter kept in shared preferences.
 * loadFullScreenAd(Context) creates one shared InterstitialAd when the device is online and starts
 * loading it. fullScreenAdChecks later shows that ad on chosen clicks. When no ad is shown, or
 * after a shown ad is closed, it calls the caller's GetBackPointer so the caller's own action can
 * continue.
 */
package makeup.facebeauty.camera.photo.filters.supportApp;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import makeup.facebeauty.camera.photo.filters.R;

public class FullAdsManage {
    /*Full Ads Code*/

    public static final int ATTR_HOME_CLICKS=1;
    /**
     * Each ATTR value is the divisor passed to fullScreenAdChecks, and each PREF string names the
     * matching counter key; 1 makes every home click eligible, and 2 makes every other click
     * eligible.
     */
    public static final int ATTR_EDIT_CLICKS=2;
    public static final int ATTR_ON_SHARE_CLICKS=2;
    public static final int ATTR_ON_MY_PHOTOS_CLICKS=2;
    public static final int ATTR_ON_PHOTO_VIEW_CLICKS=2;

    public static final String PREF_ON_HOME_CLICKS="PREF_ON_HOME_CLICKS";
    public static final String PREF_ON_EDITING_CLICKS="PREF_ON_EDITING_CLICKS";
    public static final String PREF_ON_SHARE_CLICKS="PREF_ON_SHARE_CLICKS";
    public static final String PREF_ON_MY_PHOTOS_CLICKS="PREF_ON_MY_PHOTOS_CLICKS";
    public static final String PREF_ON_PHOTO_VIEW_CLICKS="PREF_ON_PHOTO_VIEW_CLICKS";

    /**
     * Created once and reused across calls; it stays null until loadFullScreenAd(Context) runs
     * with a connection, so the no-argument overload does nothing before then.
     */
    public static InterstitialAd interstitialAd = null;

    public static void loadFullScreenAd(Context context)
    {
        if (AppSupportedClass.checkConnection(context)){
            if(interstitialAd==null){
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(context.getString(R.string.admob_interstitial_ads_id));
            }
            loadFullScreenAd();
        }
    }

    public static void loadFullScreenAd()
    {
        // Skips a new request while an ad is already loaded, so a ready ad is not replaced.
        if (interstitialAd!=null && !interstitialAd.isLoaded()){
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B454B5C2AD38A128AD7169D304D2AE38").build();
            interstitialAd.loadAd(adRequest);
        }
    }

    public static void fullScreenAdChecks(String preferenceString,int value, GetBackPointer getBackPointer)
    {
        int clicks=SharedPrefHelperApp.getInstance().getInt(preferenceString,0);
        SharedPrefHelperApp.getInstance().setInt(preferenceString,clicks+1);
        // The stored count is tested before the increment is seen, so with value 2 the counts 0, 2
        // and 4 show an ad while 1 and 3 do not; value must be nonzero, since the modulo would
        // divide by zero.
        if (clicks%value==0){
            if (interstitialAd!=null && interstitialAd.isLoaded()){
                interstitialAd.show();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadFullScreenAd();
                        getBackPointer.returnAction();
                        super.onAdClosed();
                    }
                });
            }else
                getBackPointer.returnAction();
        }else
            getBackPointer.returnAction();
    }

    /**
     * Callback run when the caller may proceed: immediately when no ad is shown, or from
     * onAdClosed after a shown ad is dismissed.
     */
    public interface GetBackPointer{
        void returnAction();
    }
}
