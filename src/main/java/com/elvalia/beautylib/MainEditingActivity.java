package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ViewFlipper;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {

    public static Bitmap mFinalEditedBitmap;
    public static String mDatFilePath;
    Activity activity = this;
    private Context context;
    private ImageView action_apply, action_cancel;
    private ImageView action_apply_color, action_cancel_color;
    private ImageView action_apply_auto, action_cancel_auto;
    private ImageView button_save_reset;
    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;
    BEAUTY_MODE mBeautyModePrev = BEAUTY_MODE.NONE;
    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;
    int footerMode = FOOTER_MODE_PANEL;
    AcneTask mAcneTask;
    BeautyTask mBeautyTask;
    SmoothTask mSmoothTask;
    boolean isAcneDetecting = false, isAnimShowed = false, isBeautyDetecting = false, isFaceDetected = true, isFaceDetecting = true, isMouthOpen = true, isSmoothDetecting = false;
    View mAutoManualContainer;
    View mBeautyToolBar;
    View mEffectContainer;
    View mSeekbarContainer;
    View mStraightenContainer;
    BeautyView mBeautyView;
    CustomTextView mBeautyPanelAuto;
    CustomTextView mBeautyPanelManual;
    CustomTextView mTvActionBeauty, mTvActionColor;

    View paintOverlay;
    CustomTextView mActionBeautyOption;
    private CustomTextView txt_cancle, txt_no, txt_yes;
    public String mPathShareImage;
    Bitmap mSourceBitmap;
    Uri savedImageUri;
    String oldSavedFileName;
    int measuredHeight = 0;
    int measuredWidth = 0;
    private RectF rectF;
    boolean reloadProgressAcne = false;
    boolean reloadProgressBeauty = false;
    boolean reloadProgressSkin = false;
    private LinearLayout btn_skin, btn_enlarge, btn_brighten, btn_eye_bag, btn_slim, btn_lips, btn_blush, btn_base, btn_eyecolor, btn_teeth;
    Animation mBottomDown, bottomUp;
    ImageView mBlush1, mBlush2, mBlush3, mBlush4;
    LinearLayout mBlushStyleContainer;
    int selectedFilterIndex, selectedLipColorIndex, selectedBlushColorIndex, selectedBaseColorIndex, selectedEyeColorIndex;
    private boolean isAlreadySave;
    Switch mouthSwitch;
    ViewFlipper mViewFlipper;
    int[] faceLandmarks, faceRect;
    CustomTextView mSwitchText;
    ViewGroup hiddenPanel;
    View mCustomContainer;
    LinearLayout switchContainer;
    ProgressDialog progressDialog;
    RecyclerView mColorRecyclerView;
    MyRecyclerView mColorAdapter;
    ViewGroup mMainLayout;
    private Bitmap finalEditedBitmapImage1;
    EffectFragment mEffectFragment;
    MyAdapterOption mFilterAdapter;
    SeekBar mColorSeekBar;
    ProgressDialog pd, mAutoBeautyDialog, mAcneDialog, mSkinDialog;
    SeekBar mBeautyAutoSeekbar, mBeautyCustomSeekbar, mBeautySeekbar;
    int viewHeight;
    int viewWidth;
    boolean savedCanvasChanged = false;
    ImageView mUndo;

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putIntArray("faceLandmarks", faceLandmarks);
        outState.putIntArray("faceRect", faceRect);

        outState.putBoolean("isFaceDetecting", isFaceDetecting);
        outState.putBoolean("isAcneDetecting", isAcneDetecting);
        outState.putBoolean("isSmoothDetecting", isSmoothDetecting);
        outState.putBoolean("isBeautyDetecting", isBeautyDetecting);

        outState.putInt("selectedFilterIndex", selectedFilterIndex);

        outState.putBoolean("isDrawedLeft", mBeautyView.parameters.isDrawedLeft);
        outState.putBoolean("isDrawedRgiht", mBeautyView.parameters.isDrawedRight);
        outState.putInt("savedFilterIndex", mBeautyView.parameters.savedFilterIndex);
        outState.putBoolean("isFirstTime", mBeautyView.isFirstTime);
    }

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE,
        EYECOLOR, LANDMARK, TEETH
    }

    SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        int radius;
        int progress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
            // In landmark mode the seek bar sets the eye radius; in every other mode it sets the effect strength.
            if (mBeautyMode.equals(BEAUTY_MODE.LANDMARK)) {
                radius = value;
            } else {
                progress = value;
            }
            switch (mBeautyMode) {
                case LANDMARK:
                    mBeautyView.eyeRadius = (int) ((radius / 25f + 1) * mBeautyView.leftRectColor.height());
                    mBeautyView.invalidate();
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The selected effect is applied once the user releases the seek bar.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (isFaceDetecting && isFaceDetected) {
                mBeautyAutoSeekbar.setProgress(0);
                mBeautySeekbar.setProgress(0);
                mBeautyCustomSeekbar.setProgress(0);
                pd.show();
            } else {
                switch (mBeautyMode) {
                    case LANDMARK:
                        if (isFaceDetected) {
                            mBeautyView.eyeRadius = (int) ((radius / 25f + 1) * mBeautyView.leftRectColor.height());
                            if (mBeautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                                mBeautyView.initEyeColor();
                                new EyeColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case AUTO:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (isBeautyDetecting) {
                                reloadProgressBeauty = true;
                                mAutoBeautyDialog.show();
                            } else {
                                mBeautyView.getAutoBeautyBitmapFromBuffer();
                                mAutoBeautyDialog.show();
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(250);
                                        MainEditingActivity.this.runOnUiThread(() -> mAutoBeautyDialog.dismiss());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }).start();
                                if (isAnimShowed) {
                                    mBeautyView.drawAutoBeauty();
                                    mBeautyView.applyFilter();
                                    mBeautyView.invalidate();
                                } else {
                                    mBeautyView.drawAutoBeauty();
                                    mBeautyView.applyFilter();
                                    mBeautyView.invalidate();
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case SKIN:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (isSmoothDetecting) {
                                reloadProgressSkin = true;
                                mSkinDialog.show();
                            } else {
                                mBeautyView.getSkinBitmapFromBuffer();
                                mSkinDialog.show();
                                new Thread(() -> {
                                    try {
                                        Thread.sleep(250);
                                        MainEditingActivity.this.runOnUiThread(() -> mSkinDialog.dismiss());
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }).start();
                                mBeautyView.drawSmoothFace();
                                mBeautyView.applyFilter();
                                mBeautyView.invalidate();
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case ACNE:
                        if (mBeautyView.isManual) {
                            mBeautyView.circleRadius = (int) ((progress / 2 + 10) / mBeautyView.minScale);
                        } else {
                            if (isFaceDetected) {
                                mBeautyView.progress = progress;
                                if (isAcneDetecting) {
                                    reloadProgressAcne = true;
                                    mAcneDialog.show();
                                } else {
                                    if (mBeautyView.detailBitmapAcne == null || mBeautyView.detailBitmapAcne.isRecycled()) {
                                        mBeautyView.getAcneBitmapFromBuffer();
                                    }
                                    mAcneDialog.show();
                                    new Thread(() -> {
                                        try {
                                            Thread.sleep(250);
                                            MainEditingActivity.this.runOnUiThread(() -> mAcneDialog.dismiss());
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }).start();
                                    mBeautyView.drawAutoAcne();
                                    mBeautyView.applyFilter();
                                    mBeautyView.invalidate();
                                }
                            } else {
                                Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                                toast.show();
                            }
                        }
                        break;
                    case SLIM:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isSlimFaceInit) {
                                mBeautyView.initSlimFace();
                            }
                            if (progress != 0 && mBeautyView.fwf.getInLines() != null && mBeautyView.fwf.getOutLines() != null) {
                                mBeautyView.getSlimOutPoints(mBeautyView.fwf, progress);
                            }
                            if (mBeautyView != null) {
                                new SlimFaceTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYEBAG:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isDarkCircleInit) {
                                mBeautyView.initRemoveDarkCircles();
                            }
                            new DarkCircleTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case ENLARGE:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isEnlargeInit) {
                                mBeautyView.initEnlargeEyes();
                            }
                            new EnlargeEyeTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BRIGHTEN:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isBrightenInit) {
                                mBeautyView.initBrightenEyes();
                            }
                            new BrightenEyeTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case LIP:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isLipInit) {
                                mBeautyView.initLip();
                            }
                            new LipColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BLUSH:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isBlushInit) {
                                mBeautyView.initBlush(1);
                            }
                            new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case BASE:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isBaseInit) {
                                mBeautyView.initBase();
                            }
                            new BaseTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case EYECOLOR:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isEyeColorInit) {
                                mBeautyView.initEyeColor();
                            }
                            new EyeColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case TEETH:
                        if (isFaceDetected) {
                            mBeautyView.progress = progress;
                            if (!mBeautyView.isTeethInit) {
                                mBeautyView.initTeeth();
                            }
                            new TeethTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                }
            }
        }
    };
}
