package com.elvalia.beautylib;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import java.util.Collection;
import java.util.Iterator;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;
import makeup.facebeauty.camera.photo.filters.mainAct.SharePhotosActivity;

public class MainEditingActivity extends BaseActivity {

    public enum BEAUTY_MODE {
        NONE,
        AUTO,
        FILTER,
        SKIN,
        ACNE,
        SLIM,
        EYEBAG,
        ENLARGE,
        BRIGHTEN,
        APPLY,
        CANCEL,
        LIP,
        BLUSH,
        BASE,
        EYECOLOR,
        LANDMARK,
        TEETH
    }

    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;
    Activity activity = this;
    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE, mBeautyModePrev = BEAUTY_MODE.NONE;
    int footerMode = FOOTER_MODE_PANEL;

    boolean isAcneDetecting = false, isAnimShowed = false, isFaceDetecting = true;


    EffectFragment mEffectFragment;
    View mAutoManualContainer, mSeekbarContainer, mCustomContainer;
    MyRecyclerView mColorAdapter;
    SeekBar mBeautySeekbar;
    BeautyView mBeautyView;

    public String mPathShareImage;



    public void openShareActivity() {
        Intent sharePhotoIntent = new Intent(activity, SharePhotosActivity.class);
        sharePhotoIntent.putExtra("StringPath", mPathShareImage);
        startActivity(sharePhotoIntent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public Uri addImageToGallery(String filepath) {

        Uri uri = null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put("_data", filepath);

        ContentResolver cr = getContentResolver();
        uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return uri;
    }

    Bitmap CropBitmapTransparency(Bitmap sourceBitmap) {

        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                int alpha = (sourceBitmap.getPixel(x, y) >> 24) & 255;
                if (alpha > 0)   // pixel is not 100% transparent
                {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if ((maxX < minX) || (maxY < minY)) return null; // Bitmap is entirely transparent

        // crop bitmap to non-transparent area and return:
        return Bitmap.createBitmap(sourceBitmap, minX, minY, (maxX - minX) + 1, (maxY - minY) + 1);

    }

    private Bitmap getMainFrameBitmap(BeautyView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    private Object getLastElement(final Collection c) {
        final Iterator itr = c.iterator();
        Object lastElement = itr.next();
        while(itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    private void updateProgressApply() {
        switch (mBeautyMode) {
            case AUTO:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                if (mBeautyView.detailBitmapBeauty != null)
                    mBeautyView.detailBitmapBeauty.recycle();
                if (mBeautyView.dstBitmapBeauty != null)
                    mBeautyView.dstBitmapBeauty.recycle();


                if (mBeautyView.progress != 0) {
                    mBeautyView.updateSmooth();
                    mBeautyView.updateAutoAcne();
                }
                isAnimShowed = false;
                break;
            case FILTER:
                break;
            case SKIN:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.parameters.progressSmooth = mBeautyView.progress;

                mBeautyView.updateAutoBeauty();

                mBeautyView.updateAutoAcne();
                break;
            case SLIM:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.parameters.progressSlim = mBeautyView.progress;
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case ACNE:
                if(!mBeautyView.isManual){
                    mBeautyView.parameters.progressAutoAcne = mBeautyView.progress;
                    if (mBeautyView.detailBitmapAcne != null)
                        mBeautyView.detailBitmapAcne.recycle();
                }
                if (mBeautyView.acneSessionBitmap != null) {
                    mBeautyView.acneSessionBitmap.recycle();
                }

                if (mBeautyView.acneSessionBitmap2 != null)
                    mBeautyView.acneSessionBitmap2.recycle();

                if (mBeautyView.mHeals != null && mBeautyView.mHeals.size() > 0)
                    mBeautyView.mHeals.clear();

                mBeautyView.updateAutoAcne();
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                break;
            case EYEBAG:

                if ((mBeautyView.leftEyeBag != null) && !mBeautyView.leftEyeBag.isRecycled()) {
                    mBeautyView.leftEyeBag.recycle();
                }

                if ((mBeautyView.rightEyeBag != null) && !mBeautyView.rightEyeBag.isRecycled()) {
                    mBeautyView.rightEyeBag.recycle();
                }

                mBeautyView.isDarkCircleInit = false;

                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.parameters.progressEyeBag = mBeautyView.progress;

                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case ENLARGE:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.parameters.progressEnlarge = mBeautyView.progress;
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case BRIGHTEN:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.parameters.progressBrighten = mBeautyView.progress;
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case APPLY:
                break;
            case CANCEL:
                break;
            case NONE:
                break;
            case LIP:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case BLUSH:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case BASE:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case EYECOLOR:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case LANDMARK:
                mBeautySeekbar.setVisibility(View.VISIBLE);

                if(mBeautyModePrev.equals(BEAUTY_MODE.EYECOLOR)){
                    setSelectedTab(5);
                    mBeautyMode = mBeautyModePrev;
                }else if(mBeautyModePrev.equals(BEAUTY_MODE.LIP)){
                    setSelectedTab(5);
                    mBeautyMode = mBeautyModePrev;
                }else if(mBeautyModePrev.equals(BEAUTY_MODE.TEETH)){
                    mBeautySeekbar.setVisibility(View.VISIBLE);
                    setSelectedTab(0);
                    mBeautyMode = mBeautyModePrev;
                }

                if (mBeautyView.mLandmarks != null)
                    mBeautyView.mLandmarks.clear();

                mBeautyView.invalidate();

                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            case TEETH:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.updateAutoBeauty();
                mBeautyView.updateSmooth();
                mBeautyView.updateAutoAcne();
                break;
            default:
                break;
        }
    }

    private void updateProgressCancel() {
        switch (mBeautyMode) {
            case AUTO:
                if (!isAcneDetecting && mBeautyView.detailBitmapAcne != null)
                    mBeautyView.detailBitmapAcne.recycle();
                isAnimShowed = false;
                break;
            case FILTER:
                break;
            case SKIN:
                break;
            case SLIM:
                break;
            case ACNE:
                if (!mBeautyView.isManual && !isAcneDetecting && mBeautyView.detailBitmapAcne != null)
                    mBeautyView.detailBitmapAcne.recycle();
                if (mBeautyView.mHeals != null && mBeautyView.mHeals.size() > 0)
                    mBeautyView.mHeals.clear();

                if (mBeautyView.acneSessionBitmap != null) {
                    mBeautyView.acneSessionBitmap.recycle();
                }
                if (mBeautyView.acneSessionBitmap2 != null) {
                    mBeautyView.acneSessionBitmap2.recycle();
                }

                break;
            case EYECOLOR:
                if ((mBeautyView.leftEyeBag != null) && !mBeautyView.leftEyeBag.isRecycled()) {
                    mBeautyView.leftEyeBag.recycle();
                }
                if ((mBeautyView.rightEyeBag != null) && !mBeautyView.rightEyeBag.isRecycled()) {
                    mBeautyView.rightEyeBag.recycle();
                }
                mBeautyView.isDarkCircleInit = false;
                break;
            case ENLARGE:
                break;
            case BRIGHTEN:
                break;
            case BLUSH:
                break;
            case LIP:
                break;
            case BASE:
                break;
            case EYEBAG:
                break;
            case APPLY:
                break;
            case CANCEL:
                break;
            case NONE:
                break;
            case LANDMARK:
                mBeautySeekbar.setVisibility(View.VISIBLE);
                if (mBeautyView.mLandmarks != null)
                    mBeautyView.mLandmarks.clear();

                if(mBeautyModePrev.equals(BEAUTY_MODE.EYECOLOR)){
                    setSelectedTab(5);
                    mBeautyMode = mBeautyModePrev;

                    if(mBeautyView.pupilLeft != null && mBeautyView.parameters.leftEyePupil != null){
                        mBeautyView.pupilLeft.x = mBeautyView.parameters.leftEyePupil.x;
                        mBeautyView.pupilLeft.y = mBeautyView.parameters.leftEyePupil.y;
                    }

                    if(mBeautyView.pupilRight != null && mBeautyView.parameters.rightEyePupil != null){
                        mBeautyView.pupilRight.x = mBeautyView.parameters.rightEyePupil.x;
                        mBeautyView.pupilRight.y = mBeautyView.parameters.rightEyePupil.y;
                    }

                    if(mBeautyView.leftEyeLandmarks != null && mBeautyView.parameters.leftEyeLandmarks != null){
                        mBeautyView.leftEyeLandmarks.clear();
                        mBeautyView.leftEyeLandmarks.addAll(mBeautyView.parameters.leftEyeLandmarks);
                    }

                    if(mBeautyView.rightEyeLandmarks != null && mBeautyView.parameters.rightEyeLandmarks != null){
                        mBeautyView.rightEyeLandmarks.clear();
                        mBeautyView.rightEyeLandmarks.addAll(mBeautyView.parameters.rightEyeLandmarks);
                    }

                }else if(mBeautyModePrev.equals(BEAUTY_MODE.LIP)){
                    setSelectedTab(5);
                    mBeautyMode = mBeautyModePrev;

                    if(mBeautyView.outMouthLandmarks != null && mBeautyView.parameters.outMouthLandmarks != null){
                        mBeautyView.outMouthLandmarks.clear();
                        mBeautyView.outMouthLandmarks.addAll(mBeautyView.parameters.outMouthLandmarks);
                    }

                    if(mBeautyView.inMouthLandmarks != null && mBeautyView.parameters.inMouthLandmarks != null){
                        mBeautyView.inMouthLandmarks.clear();
                        mBeautyView.inMouthLandmarks.addAll(mBeautyView.parameters.inMouthLandmarks);
                    }

                }else if(mBeautyModePrev.equals(BEAUTY_MODE.TEETH)){
                    setSelectedTab(0);
                    mBeautyMode = mBeautyModePrev;

                    if(mBeautyView.inMouthLandmarks != null && mBeautyView.parameters.inMouthLandmarks != null){
                        mBeautyView.inMouthLandmarks.clear();
                        mBeautyView.inMouthLandmarks.addAll(mBeautyView.parameters.inMouthLandmarks);
                    }
                }

                mBeautyView.invalidate();
                break;
            case TEETH:
                break;
            default:
                break;
        }
    }

    void setFooterMode(int footerMode) {
        this.footerMode = footerMode;
        if (footerMode == FOOTER_MODE_PANEL) {
            mCustomContainer.setVisibility(View.INVISIBLE);
            mAutoManualContainer.setVisibility(View.INVISIBLE);
            mSeekbarContainer.setVisibility(View.VISIBLE);
        } else if (footerMode == FOOTER_MODE_PANEL_ACNE) {
            mCustomContainer.setVisibility(View.VISIBLE);
            mAutoManualContainer.setVisibility(View.VISIBLE);
            mSeekbarContainer.setVisibility(View.INVISIBLE);
        }
    }

    void addEffectFragment() {
        if (mEffectFragment == null) {
            mEffectFragment = (EffectFragment) getSupportFragmentManager().findFragmentByTag("MY_FRAGMENT");
            if (mEffectFragment == null) {
                mEffectFragment = new EffectFragment();
                mEffectFragment.isAppPro(false);
                mEffectFragment.setBitmap(mBeautyView.sessionBitmap); // Set the session bitmap
                mEffectFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.effect_fragment_container, mEffectFragment, "MY_FRAGMENT").commit();
            } else {
                mEffectFragment.setBitmap(mBeautyView.sessionBitmap);
                mEffectFragment.isAppPro(false);
                mEffectFragment.setSelectedTabIndex(0);
            }
            // Listen for the output image from the effect
            mEffectFragment.setBitmapReadyListener(new EffectFragment.BitmapReady() {
                @Override
                public void onBitmapReady(Bitmap bitmap) { // Callback with Bitmap as output, then postInvalidate
                    // While comparing draw onto the session canvas, otherwise onto the filter canvas
                    if (mBeautyView.isCompare)
                        mBeautyView.sessionCanvas.drawBitmap(bitmap, 0,0, null);
                    else
                        mBeautyView.filterCanvas.drawBitmap(bitmap, 0, 0, null);
                    mBeautyView.postInvalidate();
                }
            });
        }
    }

    int selectedLipColorIndex, selectedEyeColorIndex, selectedBlushColorIndex;

    public void openLipColorFragment() {
        mColorAdapter = new MyRecyclerView(BeautyEditorHelper.colorPaletteLip, new MyRecyclerView.RecyclerAdapterIndexChangedListener() {

            @Override
            public void onIndexChanged(int index) {
                mBeautyView.applyFilter();
                mBeautyView.invalidate();
            }
        }, 100, false, R.drawable.ic_lipstick_stroke_custom_1);
        mColorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedLipColorIndex = index;
                if (!isFaceDetecting && !mBeautyView.isLipInit) {
                    mBeautyView.initLip();
                }
                if (!isFaceDetecting && mBeautyView.isLipInit) {
                    new LipColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void openEyeColorFragment() {
        mColorAdapter = new MyRecyclerView(BeautyEditorHelper.colorPaletteEyeColor, new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                mBeautyView.applyFilter();
                mBeautyView.invalidate();
            }
        }, 100, false, R.drawable.ic_eye_stroke_custom_2);
        mColorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedEyeColorIndex = index;

                if (!isFaceDetecting && !mBeautyView.isEyeColorInit) {
                    mBeautyView.initEyeColor();
                }
                if (!isFaceDetecting && mBeautyView.isEyeColorInit) {
                    new EyeColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    public void openBlushColorFragment() {
        mColorAdapter = new MyRecyclerView(BeautyEditorHelper.colorPaletteBlush, new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int index) {
                mBeautyView.applyFilter();
                mBeautyView.invalidate();
            }
        }, 100, false, R.drawable.ic_blush_stroke_row);
        mColorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int index) {
                selectedBlushColorIndex = index;

                if (!isFaceDetecting && !mBeautyView.isBlushInit) {
                    mBeautyView.initBlush(1);
                }
                if (!isFaceDetecting && mBeautyView.isBlushInit) {
                    new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

}
