package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;
import makeup.facebeauty.camera.photo.filters.supportApp.FullAdsManage;

public class MainEditingActivity extends BaseActivity {

    Bitmap  mSourceBitmap;
    EffectFragment mEffectFragment;
    int selectedLipColorIndex = 0;
    int selectedEyeColorIndex = 0;
    int selectedBlushColorIndex = 0;
    int selectedBaseColorIndex = 0;
    int selectedFilterIndex = 0;

    public static Bitmap mFinalEditedBitmap;

    int FOOTER_MODE_PANEL = 1;

    private ImageView action_apply;
    private ImageView action_apply_auto;
    private ImageView action_apply_color;
    private ImageView action_cancel;
    private ImageView action_cancel_auto;
    private ImageView action_cancel_color;
    private LinearLayout btn_base;
    private LinearLayout btn_blush;
    private LinearLayout btn_brighten;
    private LinearLayout btn_enlarge;
    private LinearLayout btn_eye_bag;
    private LinearLayout btn_eyecolor;
    private LinearLayout btn_lips;
    private LinearLayout btn_skin;
    private LinearLayout btn_slim;
    private LinearLayout btn_teeth;
    private ImageView button_save_reset;

    ImageView mBlush1, mBlush2, mBlush3, mBlush4;

    LinearLayout mBlushStyleContainer;
    LinearLayout switchContainer;
    Switch mouthSwitch;
    CustomTextView mSwitchText;

    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN,
        ACNE, SLIM, EYEBAG, ENLARGE,
        BRIGHTEN, APPLY, CANCEL, LIP,
        BLUSH, BASE, EYECOLOR, LANDMARK,
        TEETH
    }

    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;

    CustomTextView mBeautyPanelManual;
    CustomTextView mBeautyPanelAuto;
    SeekBar mBeautySeekbar, mBeautyAutoSeekbar;
    BeautyView mBeautyView;
    SeekBar mBeautyCustomSeekbar;
    ImageView mUndo;
    CustomTextView mActionBeautyOption,mTvActionBeauty;
    RecyclerView mColorRecyclerView;
    SeekBar mColorSeekBar;
    CustomTextView mTvActionColor;
    boolean isBeautyDetecting = false;
    boolean isFaceDetected = true;
    boolean isFaceDetecting = true;
    boolean isMouthOpen = true;
    boolean savedCanvasChanged = false;
    int viewWidth, viewHeight;
    MyRecyclerView mColorAdapter;


    public void mOnClickCall(View rootView)
    {
        int id = rootView.getId();

        if(id == R.id.action_apply  || id == R.id.action_apply_auto || id == R.id.action_apply_color)
        {
            // the OK action runs once the interstitial check has finished
            FullAdsManage.fullScreenAdChecks("PREF_ON_EDITING_CLICKS", 2, new FullAdsManage.GetBackPointer() {
                @Override
                public void returnAction() {
                    performOKClick();

                }
            });



        }
        else if (id == R.id.action_cancel || id == R.id.action_cancel_auto || id == R.id.action_cancel_color)
        {
            if(mBeautyMode.equals(BEAUTY_MODE.LANDMARK)){
                updateProgressCancel();
                return;
            }

            setSelectedTab(4);
            if (isFaceDetected) {
                selectedFilterIndex = mBeautyView.parameters.savedFilterIndex;
                updateProgressCancel();
                if (mEffectFragment.getParameter().isParameterChanged())
                {
                    mBeautyView.sessionCanvas.drawBitmap(mBeautyView.savedSessionBitmap, 0, 0, mBeautyView.paintBtm);
                    mEffectFragment.execQueue();
                }
                else {
                    mBeautyView.sessionCanvas.drawBitmap(mBeautyView.savedSessionBitmap, 0, 0, mBeautyView.paintBtm);
                    mBeautyView.filterCanvas.drawBitmap(mBeautyView.savedSessionBitmap, 0, 0, mBeautyView.paintBtm);
                }
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                mBeautyView.setViewMatrix(viewWidth, viewHeight);
                savedCanvasChanged = false;
                mBeautyMode = BEAUTY_MODE.CANCEL;
            }
        }
        else  if (id == R.id.lin_auto){
            mBeautyMode = BEAUTY_MODE.AUTO;
            setSelectedTab(3);
            openFilterFragment();
            mBeautyAutoSeekbar.setProgress(0);
            mTvActionBeauty.setText(getString(R.string.txt_auto_retouch));
            mBeautyView.progress = 0;
            if (isFaceDetected && !isFaceDetecting && !isBeautyDetecting)
                mBeautyView.getAutoBeautyBitmapFromBuffer();
        }

        else  if (id == R.id.btn_skin)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.SKIN;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.skin);
            mBeautySeekbar.setProgress(0);
        }
        else  if (id == R.id.panel_auto || id == R.id.panel_manual)
        {
            if (mBeautyView.acneSessionBitmap == null || mBeautyView.acneSessionBitmap.isRecycled())
                mBeautyView.acneSessionBitmap = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (mBeautyView.acneSessionBitmap2 == null || mBeautyView.acneSessionBitmap2.isRecycled())
                mBeautyView.acneSessionBitmap2 = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            mBeautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_manual, 0, 0);
            mBeautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_auto_disabled, 0, 0);
            mUndo.setImageResource(R.drawable.ic_undo_disabled);
            if (id == R.id.panel_auto)
            {
                mBeautyView.isManual = false;
                mBeautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_manual_disabled, 0, 0);
                mBeautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_auto, 0, 0);
                mUndo.setImageResource(R.drawable.ic_undo_disabled);
                mBeautyCustomSeekbar.setProgress(0);
                mBeautyView.progress = 0;
            }
            else if (id == R.id.panel_manual) {
                if (isFaceDetected) {
                    if (mBeautyView.acneSessionBitmap != null && !mBeautyView.acneSessionBitmap.isRecycled())
                        mBeautyView.sessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap, 0, 0, mBeautyView.paintBtm);
                    EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.sessionBitmap);
                }
                mBeautyView.isManual = true;

                if (mBeautyView.isManuelAcneInit) {
                    mBeautyCustomSeekbar.setProgress((int) (mBeautyView.circleRadius * mBeautyView.minScale - 10f)  * 2);

                } else {
                    mBeautyView.initManualAcne();
                    mBeautyCustomSeekbar.setProgress(15);
                    mBeautyView.circleRadius = (int) (17f / mBeautyView.minScale);
                }
                if (mBeautyView.mHeals != null && mBeautyView.mHeals.size() > 0)
                    mUndo.setImageResource(R.drawable.ic_undo);
            }
        }
        else  if (id == R.id.btn_slim)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.SLIM;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.slim);
            if (!isFaceDetecting)
                mBeautySeekbar.setProgress(mBeautyView.parameters.progressSlim);
        }
        else  if (id == R.id.btn_eye_bag)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.EYEBAG;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.eyebag);

            mBeautySeekbar.setProgress(mBeautyView.parameters.progressEyeBag);

            mBeautyView.progress = mBeautyView.parameters.progressEyeBag;
        }
        else  if (id == R.id.btn_enlarge)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.ENLARGE;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.enlarge);
            mBeautySeekbar.setProgress(mBeautyView.parameters.progressEnlarge);
            mBeautyView.progress = mBeautyView.parameters.progressEnlarge;
        }
        else  if (id == R.id.btn_brighten)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.BRIGHTEN;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.bright);
            mBeautySeekbar.setProgress(mBeautyView.parameters.progressBrighten);
            mBeautyView.progress = mBeautyView.parameters.progressBrighten;
        }
        else  if (id == R.id.btn_lips)
        {
            mTvActionColor.setVisibility(View.GONE);
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.LIP;
            switchContainer.setVisibility(View.VISIBLE);
            mBlushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(5);
            mColorSeekBar.setProgress(15);
            mBeautyView.progress = 15;
            openLipColorFragment();
            mColorAdapter.setSelectedIndex(selectedLipColorIndex);
            mColorRecyclerView.setAdapter(mColorAdapter);
        }
        else  if (id == R.id.btn_teeth)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.TEETH;
            setSelectedTab(0);
            mActionBeautyOption.setVisibility(View.VISIBLE);
            mActionBeautyOption.setText(R.string.teeth);
            mBeautySeekbar.setProgress(0);
            mBeautyView.progress = 0;
        }
        else  if (id == R.id.btn_eyecolor)
        {
            mTvActionColor.setVisibility(View.VISIBLE);
            mTvActionColor.setText(getString(R.string.eyes));
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.EYECOLOR;
            switchContainer.setVisibility(View.INVISIBLE);
            mBlushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(5);
            mColorSeekBar.setProgress(15);
            mBeautyView.progress = 15;
            openEyeColorFragment();
            mColorAdapter.setSelectedIndex(selectedEyeColorIndex);
            mColorRecyclerView.setAdapter(mColorAdapter);
        }
        else  if (id == R.id.btn_base)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.BASE;
            switchContainer.setVisibility(View.INVISIBLE);
            mTvActionColor.setVisibility(View.VISIBLE);
            mTvActionColor.setText(getString(R.string.foundation));
            mBlushStyleContainer.setVisibility(View.INVISIBLE);
            setSelectedTab(5);
            mColorSeekBar.setProgress(15);
            mBeautyView.progress = 15;
            openBaseColorFragment();
            mColorAdapter.setSelectedIndex(selectedBaseColorIndex);
            mColorRecyclerView.setAdapter(mColorAdapter);
        }
        else  if (id == R.id.btn_blush)
        {
            setFooterMode(FOOTER_MODE_PANEL);
            mBeautyMode = BEAUTY_MODE.BLUSH;
            switchContainer.setVisibility(View.INVISIBLE);
            mBlushStyleContainer.setVisibility(View.VISIBLE);
            mTvActionColor.setVisibility(View.GONE);
            setSelectedTab(5);
            mColorSeekBar.setProgress(15);
            mBeautyView.progress = 15;
            openBlushColorFragment();
            mColorAdapter.setSelectedIndex(selectedBlushColorIndex);
            mColorRecyclerView.setAdapter(mColorAdapter);
            mBlush1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mBlush2.setBackgroundColor(Color.TRANSPARENT);
            mBlush3.setBackgroundColor(Color.TRANSPARENT);
            mBlush4.setBackgroundColor(Color.TRANSPARENT);

        }

        // setScaleMatrix: 1 reset, 2 rotate right, 3 rotate left, 4 flip horizontal, 5 flip vertical
        else  if (id == R.id.edit_reset)
        {
            mBeautyView.setScaleMatrix(1);
        }
        else  if (id == R.id.button_save_image)
        {
            setSelectedTab(4);

            ProgressDialog dialog= new ProgressDialog(MainEditingActivity.this);
            dialog.setMessage(getString(R.string.txtPleaseWait));
            dialog.setCancelable(false);
            new saveImageTask().execute();
        }
        else  if (id == R.id.button_save_reset)
        {
            mBeautyView.savedSessionCanvas.drawBitmap(mSourceBitmap, 0, 0, null);
            mBeautyView.sessionCanvas.drawBitmap(mSourceBitmap, 0, 0, null);
            mBeautyView.filterCanvas.drawBitmap(mSourceBitmap, 0, 0, null);
            mBeautyView.updateAutoBeauty();
            mBeautyView.updateSmooth();
            mBeautyView.updateAutoAcne();
            if (mBeautyView.mHeals != null && mBeautyView.mHeals.size() > 0)
                mBeautyView.mHeals.clear();
            mBeautyView.parameters.reset();
            selectedFilterIndex = 0;
            mEffectFragment.getParameter().reset();

            mBeautyView.isBrightenInit = false;
            mBeautyView.isDarkCircleInit = false;
            mBeautyView.isEnlargeInit = false;
            mBeautyView.isSlimFaceInit = false;
            mBeautyView.isManuelAcneInit = false;

            setSelectedTab(4);

            mBeautyView.invalidate();
        }
        else  if (id == R.id.btn_straighten_rotate_left)
        {
            mBeautyView.setScaleMatrix(3);
        }
        else  if (id == R.id.btn_straighten_rotate_right)
        {
            mBeautyView.setScaleMatrix(2);
        }
        else  if (id == R.id.button_straighten_flip_horizontal)
        {
            mBeautyView.setScaleMatrix(4);
        }
        else  if (id == R.id.straighten_flip_vertical)
        {
            mBeautyView.setScaleMatrix(5);
        }
        else  if (id == R.id.undo)
        {
            mBeautyMode = BEAUTY_MODE.ACNE;
            if (mBeautyView.isManual) {
                if (mBeautyView.mHeals.size() > 0)
                    mBeautyView.mHeals.remove(getLastElement(mBeautyView.mHeals));
                if (mBeautyView.mHeals.size() == 0)
                    mUndo.setImageResource(R.drawable.ic_undo_disabled);
                mBeautyView.drawManualAcne();
                mBeautyView.applyFilter();
                mBeautyView.invalidate();
            }
        }
        else  if (id == R.id.action_switch_mouth)
        {
            if (mouthSwitch.isChecked()) {
                mSwitchText.setText(R.string.mouth_open);
                isMouthOpen = true;
            } else {
                mSwitchText.setText(R.string.mouth_closed);
                isMouthOpen = false;
            }
        }
        else  if (id == R.id.blush_style_1)
        {
            mBlush1.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mBlush2.setBackgroundColor(Color.TRANSPARENT);
            mBlush3.setBackgroundColor(Color.TRANSPARENT);
            mBlush4.setBackgroundColor(Color.TRANSPARENT);
            mBeautyView.initBlush(1);
            new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else  if (id == R.id.blush_style_2)
        {
            mBlush1.setBackgroundColor(Color.TRANSPARENT);
            mBlush2.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mBlush3.setBackgroundColor(Color.TRANSPARENT);
            mBlush4.setBackgroundColor(Color.TRANSPARENT);
            mBeautyView.initBlush(2);
            new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else  if (id == R.id.blush_style_3)
        {
            mBlush1.setBackgroundColor(Color.TRANSPARENT);
            mBlush2.setBackgroundColor(Color.TRANSPARENT);
            mBlush3.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mBlush4.setBackgroundColor(Color.TRANSPARENT);
            mBeautyView.initBlush(3);
            new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else  if (id == R.id.blush_style_4)
        {
            mBlush1.setBackgroundColor(Color.TRANSPARENT);
            mBlush2.setBackgroundColor(Color.TRANSPARENT);
            mBlush3.setBackgroundColor(Color.TRANSPARENT);
            mBlush4.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            mBeautyView.initBlush(4);
            new BlushTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            if(mEffectFragment !=null)
                mEffectFragment.mOnClickCall(id);

            if (id == R.id.button_lib_cancel || id == R.id.button_lib_ok)
                setSelectedTab(4);

        }

    }


    private void create_Save_Image() {

        Log.v("TAG", "saveImageInCache is called");

        mFinalEditedBitmap = getMainFrameBitmap(mBeautyView);

        mFinalEditedBitmap = CropBitmapTransparency(mFinalEditedBitmap);

        saveImageBeauty(mFinalEditedBitmap);


    }

    private void create_Save_Image_Back_pressed() {

        mFinalEditedBitmap = getMainFrameBitmap(mBeautyView);

        mFinalEditedBitmap = CropBitmapTransparency(mFinalEditedBitmap);

        saveImageBeautyBackPressed(mFinalEditedBitmap);


    }

    private void saveImageBeautyBackPressed(Bitmap bmp) {

        new saveImageTaskMakingBack(bmp).execute();
    }

    private void saveImageBeauty(Bitmap bmp) {

        new saveImageTaskMaking(bmp).execute();

    }
}
