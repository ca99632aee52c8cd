package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.elvalia.leonidas.ParticleSystem;
import com.elvalia.leonidas.ScaleModifier;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.imagesavelibApp.ImageUtility;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;
import makeup.facebeauty.camera.photo.filters.utilsApp.FileUtils;

public class MainEditingActivity extends BaseActivity {

    private android.widget.ImageView button_save_reset;
    private android.widget.ImageView action_cancel;
    private android.widget.ImageView action_cancel_auto;
    private android.widget.ImageView action_cancel_color;
    private android.widget.ImageView action_apply;
    private android.widget.ImageView action_apply_auto;
    private android.widget.ImageView action_apply_color;
    private android.widget.LinearLayout btn_eyecolor;
    private android.widget.LinearLayout btn_teeth;
    private android.widget.LinearLayout btn_lips;
    private android.widget.LinearLayout btn_blush;
    private android.widget.LinearLayout btn_base;
    private android.widget.LinearLayout btn_eye_bag;
    private android.widget.LinearLayout btn_skin;
    private android.widget.LinearLayout btn_slim;
    private android.widget.LinearLayout btn_enlarge;
    private android.widget.LinearLayout btn_brighten;
    EffectFragment mEffectFragment;
    Switch mouthSwitch;
    CustomTextView mSwitchText;

    LinearLayout switchContainer;
    int faceRect[];
    int faceLandmarks[];
    ProgressDialog pd, progressDialog, mAcneDialog, mAutoBeautyDialog, mSkinDialog;
    int measuredWidth = 0, measuredHeight = 0;
    BeautyView mBeautyView;
    boolean isBeautyDetecting = false, isSmoothDetecting = false, isAcneDetecting = false, isFaceDetecting = true, savedCanvasChanged = false;
    boolean isFaceDetected = true;
    boolean isMouthOpen = true;
    CustomTextView mActionBeautyOption;
    View paintOverlay;
    int selectedFilterIndex;
    RecyclerView mColorRecyclerView;
    MyRecyclerView mColorAdapter;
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
    ImageView mUndo, mBlush1, mBlush2, mBlush3, mBlush4;
    LinearLayout mBlushStyleContainer;
    Animation mBottomDown, bottomUp;
    private Context context;
    Activity activity = this;
    SeekBar mBeautySeekbar, mColorSeekBar, mBeautyCustomSeekbar, mBeautyAutoSeekbar;

    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;
    MyAdapterOption mFilterAdapter;
    ViewFlipper mViewFlipper;
    View mCustomContainer, mStraightenContainer, mAutoManualContainer, mSeekbarContainer;
    CustomTextView mTvActionBeauty, mTvActionColor, mBeautyPanelAuto, mBeautyPanelManual;
    ViewGroup hiddenPanel;
    ViewGroup mMainLayout;
    View mBeautyToolBar, mEffectContainer;
    int viewWidth, viewHeight;

    Bitmap mSourceBitmap;

    private void showAnim() {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.anim_sound);
        mp.start();

        new ParticleSystem(this, 50, R.drawable.ic_manual_anim, 1000)
                .setSpeedByComponentsRange(-0.1f, 0.1f, -0.1f, 0.02f)
                .setAcceleration(0.000003f, 90)
                .setInitialRotationRange(0, 360)
                .setRotationSpeed(360f)
                .setFadeOut(200)
                .addModifier(new ScaleModifier(0f, 1.5f, 0, 1500))
                .oneShot(mBeautyView, 50);
    }

    @Override
    public void onBackPressed() {

        if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE) {
            paintOverlay.setVisibility(View.GONE);

        } else if (mViewFlipper.getDisplayedChild() == 2) {

            if (!mEffectFragment.backPressed()) {
                setSelectedTab(4);
            }

        } else if (mViewFlipper.getDisplayedChild() != 4) {
            if (mBeautyMode.equals(BEAUTY_MODE.AUTO)) {
                mOnClickCall(findViewById(R.id.action_cancel_auto));
            } else {
                mOnClickCall(findViewById(R.id.action_cancel));
            }
            setSelectedTab(4);
        } else {
            backButtonAlertBuilder();
        }
    }

    void setSelectedTab(int position) {
        if (mViewFlipper != null) {
            int oldValue = mViewFlipper.getDisplayedChild();
            if (position == 1) {
                mViewFlipper.setDisplayedChild(1);
                mViewFlipper.setVisibility(View.VISIBLE);
                mViewFlipper.startAnimation(bottomUp);
                mBeautyToolBar.startAnimation(mBottomDown);
                if (oldValue == 1) return;
            }
            if (position == 2) {
                mViewFlipper.setDisplayedChild(2);
                mViewFlipper.setVisibility(View.VISIBLE);
                mViewFlipper.startAnimation(bottomUp);
                mBeautyToolBar.startAnimation(mBottomDown);
                if (oldValue == 2) return;
            }
            if (position == 0) {
                mViewFlipper.setDisplayedChild(0);
                mViewFlipper.setVisibility(View.VISIBLE);
                mViewFlipper.startAnimation(bottomUp);
                mBeautyToolBar.startAnimation(mBottomDown);
                if (oldValue == 0) return;
            }
            if (position == 3) {
                mViewFlipper.setDisplayedChild(3);
                mViewFlipper.setVisibility(View.VISIBLE);
                mViewFlipper.startAnimation(bottomUp);
                mBeautyToolBar.startAnimation(mBottomDown);
            }

            if (position == 5) {
                mViewFlipper.setDisplayedChild(5);
                mViewFlipper.setVisibility(View.VISIBLE);
                mViewFlipper.startAnimation(bottomUp);
                mBeautyToolBar.startAnimation(mBottomDown);
            }

            if (position == 4) {
                mViewFlipper.setDisplayedChild(4);
                if (mViewFlipper.getVisibility() == View.VISIBLE) {
                    mViewFlipper.startAnimation(mBottomDown);
                    mViewFlipper.setVisibility(View.GONE);
                }
                mBeautyToolBar.startAnimation(bottomUp);
            }
        }
    }

    @Override
    public void onDestroy() {
    super.onDestroy();
    }

    public void performOKClick() {
        if (mBeautyMode.equals(BEAUTY_MODE.LANDMARK)) {
            updateProgressApply();
        } else {
            setSelectedTab(4);
            if (isFaceDetected) {
                mBeautyView.parameters.savedFilterIndex = selectedFilterIndex;
                if (!isBeautyDetecting || !mBeautyMode.equals(BEAUTY_MODE.AUTO)) {

                    if (mBeautyMode.equals(BEAUTY_MODE.ACNE)) {

                        if (mBeautyView.acneSessionBitmap2 != null && !mBeautyView.acneSessionBitmap2.isRecycled()) {
                            mBeautyView.savedSessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap2, 0, 0, mBeautyView.paintBtm);
                            mBeautyView.sessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap2, 0, 0, mBeautyView.paintBtm);
                        }
                    }

                    if (!mBeautyMode.equals(BEAUTY_MODE.ACNE)) {
                        {
                            mBeautyView.savedSessionCanvas.drawBitmap(mBeautyView.sessionBitmap, 0, 0, mBeautyView.paintBtm);
                            mBeautyView.filterCanvas.drawBitmap(mBeautyView.savedSessionBitmap, 0, 0, mBeautyView.paintBtm);

                        }
                    }

                    updateProgressApply();

                    if (mEffectFragment.getParameter().isParameterChanged()) {
                        if (!mBeautyMode.equals(BEAUTY_MODE.ACNE)) {
                            mEffectFragment.execQueue();
                        }
                    }

                    savedCanvasChanged = true;
                    mBeautyMode = BEAUTY_MODE.APPLY;
                    mBeautyView.setViewMatrix(viewWidth, viewHeight);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_photo_editing);
        context = this;
        WindowManager wm = getWindowManager();
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.detectFace));
        pd.setCancelable(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.pleaseWait));
        progressDialog.setCancelable(false);
        mAcneDialog = new ProgressDialog(this);
        mAcneDialog.setMessage(getString(R.string.detectAcne));
        mAcneDialog.setCancelable(false);

        mAutoBeautyDialog = new ProgressDialog(this);
        mAutoBeautyDialog.setMessage(getString(R.string.beautifyFace));
        mAutoBeautyDialog.setCancelable(false);

        mSkinDialog = new ProgressDialog(this);
        mSkinDialog.setMessage(getString(R.string.smoothingFace));
        mSkinDialog.setCancelable(false);

        Bundle intent = getIntent().getExtras();
        if (getIntent() != null && getIntent().hasExtra("FromCam")) {
            Uri.parse(getIntent().getExtras().getString("FromCam"));
            mSourceBitmap = FileUtils.decodeFile(getIntent().getExtras().getString("FromCam"));
        } else {
            mSourceBitmap = ImageUtility.decodeBitmapFromFile(intent.getString("selectedImagePath"), intent.getInt("MAX_SIZE"));
        }
        if (mSourceBitmap == null) {

            Toast mToast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, mToast.getXOffset() / 2, mToast.getYOffset() / 2);
            mToast.show();
            finish();
            return;
        }

        mBeautyView = new BeautyView(this);
        if (savedInstanceState != null) {
            faceLandmarks = savedInstanceState.getIntArray("faceLandmarks");
            faceRect = savedInstanceState.getIntArray("faceRect");
            isFaceDetecting = savedInstanceState.getBoolean("isFaceDetecting");
            isAcneDetecting = savedInstanceState.getBoolean("isAcneDetecting");
            isSmoothDetecting = savedInstanceState.getBoolean("isSmoothDetecting");
            isBeautyDetecting = savedInstanceState.getBoolean("isBeautyDetecting");
            selectedFilterIndex = savedInstanceState.getInt("selectedFilterIndex");
            mBeautyView.parameters.isDrawedLeft = savedInstanceState.getBoolean("isDrawedLeft");
            mBeautyView.parameters.isDrawedRight = savedInstanceState.getBoolean("isDrawedRgiht");
            mBeautyView.parameters.savedFilterIndex = savedInstanceState.getInt("savedFilterIndex");
            mBeautyView.isFirstTime = savedInstanceState.getBoolean("isFirstTime");
            detectFaces(mBeautyView, true);
        } else {
            detectFaces(mBeautyView, false);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            android.graphics.Point size = new android.graphics.Point();
            wm.getDefaultDisplay().getSize(size);
            measuredWidth = size.x;
            measuredHeight = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            measuredWidth = d.getWidth();
            measuredHeight = d.getHeight();
        }

        mouthSwitch = (Switch) findViewById(R.id.action_switch_mouth);
        mouthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mouthSwitch.isChecked()) {
                    mSwitchText.setText(R.string.mouth_open);
                    isMouthOpen = true;
                    if (!isFaceDetecting) {
                        if (!mBeautyView.isLipInit)
                            mBeautyView.initLip();
                        new LipColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    mSwitchText.setText(R.string.mouth_closed);
                    isMouthOpen = false;
                    if (!isFaceDetecting) {
                        if (!mBeautyView.isLipInit)
                            mBeautyView.initLip();
                        new LipColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });
        btn_eyecolor = (LinearLayout) findViewById(R.id.btn_eyecolor);
        btn_lips = (LinearLayout) findViewById(R.id.btn_lips);
        btn_teeth = (LinearLayout) findViewById(R.id.btn_teeth);
        btn_blush = (LinearLayout) findViewById(R.id.btn_blush);
        btn_base = (LinearLayout) findViewById(R.id.btn_base);
        btn_skin = (LinearLayout) findViewById(R.id.btn_skin);
        btn_slim = (LinearLayout) findViewById(R.id.btn_slim);
        btn_eye_bag = (LinearLayout) findViewById(R.id.btn_eye_bag);
        btn_enlarge = (LinearLayout) findViewById(R.id.btn_enlarge);
        btn_brighten = (LinearLayout) findViewById(R.id.btn_brighten);
        button_save_reset = (ImageView) findViewById(R.id.button_save_reset);
        action_apply_color = (ImageView) findViewById(R.id.action_apply_color);
        action_apply_auto = (ImageView) findViewById(R.id.action_apply_auto);
        action_apply = (ImageView) findViewById(R.id.action_apply);
        action_cancel_color = (ImageView) findViewById(R.id.action_cancel_color);
        action_cancel_auto = (ImageView) findViewById(R.id.action_cancel_auto);
        action_cancel = (ImageView) findViewById(R.id.action_cancel);
        mSwitchText = (CustomTextView) findViewById(R.id.action_switch_text);
        mCustomContainer = findViewById(R.id.custom_container);
        mAutoManualContainer = findViewById(R.id.auto_manual_container);
        mSeekbarContainer = findViewById(R.id.seekbar_container);
        mBottomDown = AnimationUtils.loadAnimation(context,
                R.anim.anim_bottom_down);
        bottomUp = AnimationUtils.loadAnimation(context,
                R.anim.anim_bottom_up);
        hiddenPanel = (ViewGroup) findViewById(R.id.main_container);
        hiddenPanel.setClickable(true);
        switchContainer = (LinearLayout) findViewById(R.id.color_toggle_button_container);
        mBlushStyleContainer = (LinearLayout) findViewById(R.id.blush_style_container);
        View mBtnAuto = findViewById(R.id.auto_filter_container);
        mBtnAuto.setClickable(true);
        View mBtnManual = findViewById(R.id.color_container);
        mBtnManual.setClickable(true);
        mTvActionBeauty = (CustomTextView) findViewById(R.id.mTvActionBeauty);
        mTvActionColor = (CustomTextView) findViewById(R.id.mTvActionColor);
        mActionBeautyOption = (CustomTextView) findViewById(R.id.mActionBeautyOption);
        mStraightenContainer = findViewById(R.id.lin_straighten_footer);
        mBeautyPanelAuto = (CustomTextView) findViewById(R.id.panel_auto);
        mBeautyPanelManual = (CustomTextView) findViewById(R.id.panel_manual);
        mUndo = (ImageView) findViewById(R.id.undo);

        mBlush1 = (ImageView) findViewById(R.id.blush_style_1);
        mBlush2 = (ImageView) findViewById(R.id.blush_style_2);
        mBlush3 = (ImageView) findViewById(R.id.blush_style_3);
        mBlush4 = (ImageView) findViewById(R.id.blush_style_4);
        mBeautySeekbar = (SeekBar) findViewById(R.id.seekbar);
        mBeautyCustomSeekbar = (SeekBar) findViewById(R.id.custom_seekbar);
        mBeautyAutoSeekbar = (SeekBar) findViewById(R.id.auto_seekbar);
        mBeautySeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mBeautyCustomSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mBeautyAutoSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mBeautyAutoSeekbar.setMax(25);
        mBeautySeekbar.setMax(25);
        mBeautyCustomSeekbar.setMax(25);
        mColorSeekBar = (SeekBar) findViewById(R.id.color_seekbar);
        mColorSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mColorSeekBar.setMax(25);
        mMainLayout = (ViewGroup) findViewById(R.id.beauty_main_layout);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ABOVE, R.id.toolbar);
        mMainLayout.addView(mBeautyView, p);
        mBeautyToolBar = findViewById(R.id.toolbar);
        mEffectContainer = findViewById(R.id.effect_fragment_container);
        mEffectContainer.setClickable(true);
        addEffectFragment();
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        mViewFlipper.setDisplayedChild(4);
        mViewFlipper.bringToFront();
        openFilterFragment();
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.filter_recycler_view);
        mColorRecyclerView = (RecyclerView) findViewById(R.id.color_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mFilterAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager colorLayoutManager = new LinearLayoutManager(context);
        colorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mColorRecyclerView.setLayoutManager(colorLayoutManager);
        mColorRecyclerView.setAdapter(mColorAdapter);
        mColorRecyclerView.setItemAnimator(new DefaultItemAnimator());
        findViewById(R.id.button_save_reset).bringToFront();
        View button_compare = findViewById(R.id.button_compare);
        button_compare.bringToFront();
        // Holding the compare button shows the original image until released
        button_compare.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                    mBeautyView.isCompare = true;
                    mBeautyView.invalidate();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.setPressed(false);
                    mBeautyView.isCompare = false;
                    if (!mEffectFragment.getParameter().isParameterChanged()) {
                        mBeautyView.applyFilter();
                    }

                    mBeautyView.invalidate();
                }
                return true;
            }
        });
    }

}
