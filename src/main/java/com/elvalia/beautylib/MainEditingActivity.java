package com.elvalia.beautylib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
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
import com.elvalia.lyrebirdlibrary.Face;
import com.elvalia.lyrebirdlibrary.LibUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.imagesavelibApp.ImageUtility;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;
import makeup.facebeauty.camera.photo.filters.mainAct.SharePhotosActivity;
import makeup.facebeauty.camera.photo.filters.supportApp.FullAdsManage;
import makeup.facebeauty.camera.photo.filters.utilsApp.FileUtils;

public class MainEditingActivity extends BaseActivity {

    /**
     * Static snapshot of the view as drawn, cropped to its opaque area; both save paths set it in
     * the background and then write it to disk as a JPEG.
     */
    public static Bitmap mFinalEditedBitmap;
    /**
     * Static path handed, together with the source bitmap, to BeautyJNI.initFaceDetection when
     * detectFaces runs without saved state.
     */
    public static String mDatFilePath;
    Activity activity = this;
    private Context context;
    private ImageView button_save_reset;
    /**
     * The open tool. onStopTrackingTouch, performOKClick, the cancel branch and BeautyView.onDraw
     * all switch on it; APPLY, CANCEL and NONE mean no tool is open, and in that state the compare
     * button shows the untouched source.
     */
    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;
    /**
     * Tool to return to when LANDMARK mode is applied or cancelled; only EYECOLOR, LIP and TEETH
     * are handled there, and the eye-radius seek branch re-runs the eye colour task only when this
     * is EYECOLOR.
     */
    BEAUTY_MODE mBeautyModePrev = BEAUTY_MODE.NONE;
    /**
     * Footer layouts for setFooterMode: PANEL shows the single strength seek bar, PANEL_ACNE shows
     * the auto/manual switch and the custom seek bar instead.
     */
    int FOOTER_MODE_PANEL = 1;
    int FOOTER_MODE_PANEL_ACNE = 3;
    int footerMode = FOOTER_MODE_PANEL;

    //AcneTask
    AcneTask mAcneTask;

    //BeautyTask
    BeautyTask mBeautyTask;
    /**
     * Latest instances of the three background precomputations. The update methods in BeautyView
     * cancel the running instance before replacing it, and the is...Detecting flags tell seek-bar
     * releases whether to wait for them.
     */
    SmoothTask mSmoothTask;
    /**
     * mAutoManualContainer, mCustomContainer and mSeekbarContainer are swapped by setFooterMode;
     * mBeautyToolBar is the bottom bar that slides down when setSelectedTab opens a panel and back
     * up for position 4.
     */
    View mAutoManualContainer;
    View mBeautyToolBar;
    View mEffectContainer;
    View mSeekbarContainer;
    View mStraightenContainer;

    // BeautyView
    BeautyView mBeautyView;
    /**
     * Auto and manual acne selectors; the panel_auto/panel_manual click branch swaps their top
     * drawables between enabled and disabled icons to show which acne mode is on.
     */
    CustomTextView mBeautyPanelAuto;
    CustomTextView mBeautyPanelManual;
    CustomTextView mTvActionBeauty, mTvActionColor;
    /**
     * Read only by onBackPressed, where a visible overlay is hidden before any other back
     * handling.
     */
    View paintOverlay;
    CustomTextView mActionBeautyOption;
    private CustomTextView txt_cancle, txt_no, txt_yes;
    public String mPathShareImage;
    /**
     * Decoded original photo. BeautyView copies it into its three working bitmaps, the reset
     * button paints it back over all of them, and compare draws it directly.
     */
    Bitmap mSourceBitmap;
    Uri savedImageUri;
    /**
     * File name, inside the app folder, of the JPEG written by the last save; the next save
     * deletes that file before writing its own, so repeated saves from one editing session leave a
     * single file.
     */
    String oldSavedFileName;
    /**
     * Display size in pixels taken in onCreate; initManualAcne sizes the magnifier from the width
     * and places the right magnifier box against it.
     */
    int measuredHeight = 0;
    int measuredWidth = 0;
    /**
     * Set in drawMagnifiedRect to the same object as magnifyDstRect, so edits through it change
     * that rectangle.
     */
    private RectF rectF;
    /**
     * Set when the user releases a seek bar while the matching precompute task is still running;
     * that task's onPostExecute then loads its buffers, draws the effect and clears the flag, so
     * the release is not lost.
     */
    boolean reloadProgressAcne = false;
    boolean reloadProgressBeauty = false;
    boolean reloadProgressSkin = false;
    /**
     * Slide animations used by setSelectedTab: panels come up with bottomUp while the toolbar goes
     * down with mBottomDown, and the reverse happens for position 4.
     */
    Animation mBottomDown, bottomUp;
    /**
     * Blush style buttons; the selected one gets the primary colour background, the others turn
     * transparent, and each passes its own number to initBlush.
     */
    ImageView mBlush1, mBlush2, mBlush3, mBlush4;
    LinearLayout mBlushStyleContainer;
    private boolean isAlreadySave;
    /**
     * Checked means mouth open; the listener set in onCreate mirrors the state into isMouthOpen
     * and re-runs the lip task once detection is done.
     */
    Switch mouthSwitch;
    /**
     * Bottom panel container. Children used here: 0 the strength seek-bar panel, 2 the page whose
     * back press goes to mEffectFragment, 3 the auto-retouch panel, 4 the idle state with the
     * flipper hidden, 5 the colour palette panel.
     */
    ViewFlipper mViewFlipper;
    CustomTextView mSwitchText;
    ViewGroup hiddenPanel;
    View mCustomContainer;
    LinearLayout switchContainer;
    /**
     * Palette list shared by lip, eye colour, foundation and blush; each of those tools builds a
     * fresh mColorAdapter and sets it here.
     */
    RecyclerView mColorRecyclerView;

    //MyAdapterOption
    MyRecyclerView mColorAdapter;
    /**
     * Holds BeautyView, which onCreate adds above the toolbar.
     */
    ViewGroup mMainLayout;
    private Bitmap finalEditedBitmapImage1;
    /**
     * Filter fragment that renders colour adjustments into filterBitmap through its BitmapReady
     * callback. Whether its parameters changed decides between its queue and the plain filter path
     * in applyFilter, performOKClick and cancel.
     */
    EffectFragment mEffectFragment;
    /**
     * Built by openFilterFragment before onCreate attaches it to the filter list; a selection
     * updates selectedFilterIndex.
     */
    MyAdapterOption mFilterAdapter;
    /**
     * Strength seek bar of the colour panel; it shares mSeekBarListener and the range 0 to 25.
     */
    SeekBar mColorSeekBar;
    /**
     * View size from BeautyView.onSizeChanged; used to refit the matrix after OK and cancel and by
     * setScaleMatrix.
     */
    int viewHeight;
    int viewWidth;
    /**
     * True after OK commits an edit and false after cancel.
     */
    boolean savedCanvasChanged = false;
    /**
     * Undo button for manual acne; its icon shows whether mHeals has anything left to remove.
     */
    ImageView mUndo;
    private ImageView action_cancel;
    private ImageView action_cancel_auto;
    private ImageView action_cancel_color;
    private ImageView action_apply;
    private ImageView action_apply_auto;
    private ImageView action_apply_color;
    private LinearLayout btn_eyecolor;
    private LinearLayout btn_teeth;
    private LinearLayout btn_lips;
    private LinearLayout btn_blush;
    private LinearLayout btn_base;
    private LinearLayout btn_eye_bag;
    private LinearLayout btn_skin;
    private LinearLayout btn_slim;
    private LinearLayout btn_enlarge;
    private LinearLayout btn_brighten;
    /**
     * Flat landmark array for the largest face as returned by BeautyJNI.getFaceLandmarks; kept in
     * instance state.
     */
    int faceLandmarks[];

    // Face detection
    boolean isFaceDetected = true;
    /**
     * Mouth-open state read by LipColorTask: when true the inner mouth path is cleared from the
     * lip mask, so the mouth opening stays uncoloured.
     */
    boolean isMouthOpen = true;
    /**
     * Palette positions chosen per colour tool; the tasks read them to pick colours from the
     * BeautyEditorHelper palettes, and BaseTask also passes a different blend value for index 0.
     */
    int selectedLipColorIndex = 0;
    int selectedEyeColorIndex = 0;
    int selectedBlushColorIndex = 0;
    int selectedBaseColorIndex = 0;
    /**
     * Filter picked in the list but not yet committed; applyFilter previews it, OK copies it into
     * parameters.savedFilterIndex and cancel restores it from there.
     */
    int selectedFilterIndex = 0;
    /**
     * All three strength seek bars and mColorSeekBar run from 0 to 25; the tasks scale that value,
     * for example lips use progress × 6 as alpha, so 25 gives 150 out of 255.
     */
    SeekBar mBeautySeekbar, mBeautyAutoSeekbar;
    SeekBar mBeautyCustomSeekbar;
    /**
     * True from BeautyTask.onPreExecute until its onPostExecute. While true, an auto-retouch
     * release only sets reloadProgressBeauty, and OK in AUTO mode closes the panel without
     * committing.
     */
    boolean isBeautyDetecting = false;
    /**
     * Starts true, is set again at the start of detectFaces and is cleared only when detection
     * succeeds; while true, the colour palette listeners and the mouth switch do not start their
     * tasks.
     */
    boolean isFaceDetecting = true;
    /**
     * Dialogs shown while a seek-bar release waits; each is dismissed after 250 ms when its
     * buffers were already there, or by the matching task's onPostExecute.
     */
    ProgressDialog mSkinDialog;

    //SmoothTask
    boolean isSmoothDetecting = false;
    /**
     * Dialog with the face detection message, shown when a seek bar is released before detection
     * has finished.
     */
    ProgressDialog pd;
    /**
     * Largest face as {left, top, right, bottom}, clamped to the bitmap, filled by detectFaces and
     * kept in instance state.
     */
    int[] faceRect;

    // ProgressDialog
    ProgressDialog mAutoBeautyDialog;
    /**
     * True while AcneTask runs; auto acne then defers its drawing through reloadProgressAcne, and
     * cancelling AUTO or ACNE leaves detailBitmapAcne alone.
     */
    boolean isAcneDetecting = false;
    /**
     * Limits the particle animation to the first auto-retouch draw after each apply or cancel,
     * both of which clear it.
     */
    boolean isAnimShowed = false;
    /**
     * progressDialog is the general wait dialog used by the per-tool tasks and the save tasks;
     * mAcneDialog covers auto acne releases.
     */
    ProgressDialog progressDialog, mAcneDialog;

    /**
     * Stores detection results and task flags so that onCreate can rebuild BeautyView and call
     * detectFaces with isRetDetection true, which skips initFaceDetection and reads the face
     * rectangles from BeautyJNI directly.
     */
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
        // The key string here has to stay identical to the one read back in onCreate.
        outState.putBoolean("isDrawedRgiht", mBeautyView.parameters.isDrawedRight);
        outState.putInt("savedFilterIndex", mBeautyView.parameters.savedFilterIndex);
        // isFirstTime decides whether initEyeColor asks the native code for pupil positions, so
        // restoring it keeps the recreated view from asking again.
        outState.putBoolean("isFirstTime", mBeautyView.isFirstTime);
    }

    /**
     * Tool states of the editor. Most values name a tool; APPLY and CANCEL are set after OK and
     * cancel, NONE is the start state, and LANDMARK is a pupil-adjust state that returns to
     * mBeautyModePrev. FILTER is a no-op in both updateProgressApply and updateProgressCancel.
     */
    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE,
        EYECOLOR, LANDMARK, TEETH
    }

    /**
     * One listener for every seek bar; it keeps the landmark radius and the effect strength in
     * separate fields so adjusting one leaves the other unchanged, and effects start only in
     * onStopTrackingTouch.
     */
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
                    // Live preview of the pupil size: value 0 gives an eye radius equal to the
                    // left eye rectangle's height and 25 gives twice that, e.g. height 20 and
                    // value 25 give (25/25 + 1) × 20 = 40.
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
            // Before detection has finished, both flags still hold their start value true, so the
            // release is discarded: all effect seek bars go back to 0 and the detection dialog is
            // shown.
            if (isFaceDetecting && isFaceDetected) {
                mBeautyAutoSeekbar.setProgress(0);
                mBeautySeekbar.setProgress(0);
                mBeautyCustomSeekbar.setProgress(0);
                pd.show();
            } else {
                switch (mBeautyMode) {
                    case LANDMARK:
                        if (isFaceDetected) {
                            // Same radius formula as the live preview, applied once more on
                            // release; only when the adjustment came from eye colour are the eye
                            // masks rebuilt at the new size and the colour redrawn.
                            mBeautyView.eyeRadius = (int) ((radius / 25f + 1) * mBeautyView.leftRectColor.height());
                            if (mBeautyModePrev.equals(BEAUTY_MODE.EYECOLOR)) {
                                mBeautyView.initEyeColor();
                                new EyeColorTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } else {
                            // Shown whenever detection failed, since every face tool depends on
                            // faceRect and the landmark lists.
                            Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                            toast.show();
                        }
                        break;
                    case AUTO:
                        if (isFaceDetected) {
                            // progress is stored in the view because the tasks and draw methods
                            // read it from there rather than from the seek bar.
                            mBeautyView.progress = progress;
                            // BeautyTask is still writing its buffers: mark the release so
                            // BeautyTask.onPostExecute draws it, and keep the dialog up until
                            // then.
                            if (isBeautyDetecting) {
                                reloadProgressBeauty = true;
                                mAutoBeautyDialog.show();
                            } else {
                                // Buffers are ready: map the temp files into fresh bitmaps, then
                                // draw synchronously on the UI thread.
                                mBeautyView.getAutoBeautyBitmapFromBuffer();
                                mAutoBeautyDialog.show();
                                // The dialog is only a brief cue here; this thread waits 250 ms
                                // and posts the dismiss, while the drawing below runs on the UI
                                // thread right away.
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
                                    showAnim();
                                    isAnimShowed = true;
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
                            // SmoothTask is still running: hand the release to its onPostExecute
                            // through reloadProgressSkin.
                            if (isSmoothDetecting) {
                                reloadProgressSkin = true;
                                mSkinDialog.show();
                            } else {
                                // Unlike auto retouch, drawSmoothFace first repaints sessionBitmap
                                // from savedSessionBitmap, so at progress 0 the face returns to
                                // its committed state.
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
                        // Manual acne uses the seek bar for the healing brush size, in bitmap
                        // pixels divided by the fit scale so the brush looks the same on screen:
                        // progress 15 with minScale 0.5 gives (15/2 + 10) / 0.5 = (7 + 10) / 0.5 =
                        // 34, because 15/2 is integer division.
                        if (mBeautyView.isManual) {
                            mBeautyView.circleRadius = (int) ((progress / 2 + 10) / mBeautyView.minScale);
                        } else {
                            if (isFaceDetected) {
                                mBeautyView.progress = progress;
                                if (isAcneDetecting) {
                                    reloadProgressAcne = true;
                                    mAcneDialog.show();
                                } else {
                                    // AcneTask recycles detailBitmapAcne after saving it, so it is
                                    // reloaded from detail.tmp only when missing and then reused
                                    // for later releases until OK frees it.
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
                            // Warp lines are built the first time only, and the four lines around
                            // each side's first contour point are moved only for a non-zero
                            // strength; at 0 the out lines keep whatever they held before.
                            if (!mBeautyView.isSlimFaceInit) {
                                mBeautyView.initSlimFace();
                            }
                            if (progress != 0 && mBeautyView.fwf.getInLines() != null && mBeautyView.fwf.getOutLines() != null) {
                                mBeautyView.getSlimOutPoints(mBeautyView.fwf, progress);
                            }
                            if (mBeautyView != null) {
                                // Runs on the thread-pool executor, so it is not queued behind
                                // precompute tasks started with execute().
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
                            // From here on each tool builds its masks once, guarded by its
                            // is...Init flag, and its task then recomputes the whole effect from
                            // savedSessionBitmap at the new strength.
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
                                // Style 1 is the default when no blush style has been picked yet;
                                // the style buttons re-initialise with their own number.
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

    /**
     * Plays the bundled sound once, releasing the player when it completes, and fires a one-shot
     * burst of 50 particles over BeautyView that rotate, fade and grow as they drift; callers run
     * it only while isAnimShowed is false and then set it.
     */
    private void showAnim() {
        MediaPlayer mp = MediaPlayer.create(context, R.raw.anim_sound);
        mp.setOnCompletionListener(MediaPlayer::release);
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

    /**
     * Back steps out one level at a time: a visible overlay closes first, then the effect fragment
     * page gets the press and falls back to the toolbar only if the fragment does not consume it,
     * then any other open panel is cancelled through the same click path as its cancel button, and
     * only on the idle toolbar (child 4) is the save prompt shown.
     */
    @Override
    public void onBackPressed() {

        if (paintOverlay != null && paintOverlay.getVisibility() == View.VISIBLE) {
            paintOverlay.setVisibility(View.GONE);

        } else if (mViewFlipper.getDisplayedChild() == 2) {

            if (!mEffectFragment.backPressed()) {
                setSelectedTab(4);
            }

        } else if (mViewFlipper.getDisplayedChild() != 4) {
            // Auto retouch has its own cancel button id; both ids reach the same cancel branch in
            // mOnClickCall.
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

    /**
     * Shows one child of mViewFlipper and animates panel and toolbar: positions 0, 1, 2, 3 and 5
     * show the flipper and slide it up while the toolbar slides down; position 4 selects the idle
     * child, slides the flipper out and hides it if it was visible, and brings the toolbar back
     * up. For 0, 1 and 2 an early return follows when that child was already showing, after the
     * animations have restarted.
     */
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

    /**
     * Commits the open tool. In LANDMARK mode it only applies the pupil adjustment and returns to
     * the previous tool. Otherwise, with a face detected and unless auto retouch is still being
     * computed, the tool's result is painted into savedSessionBitmap before updateProgressApply,
     * because the precompute tasks started there read savedSessionBitmap.
     */
    public void performOKClick() {
        if (mBeautyMode.equals(BEAUTY_MODE.LANDMARK)) {
            updateProgressApply();
        } else {
            setSelectedTab(4);
            if (isFaceDetected) {
                mBeautyView.parameters.savedFilterIndex = selectedFilterIndex;
                if (!isBeautyDetecting || !mBeautyMode.equals(BEAUTY_MODE.AUTO)) {

                    if (mBeautyMode.equals(BEAUTY_MODE.ACNE)) {

                        // Acne commits acneSessionBitmap2, which manual healing fills without the
                        // colour filter that drawManualAcne applies to sessionBitmap.
                        if (mBeautyView.acneSessionBitmap2 != null && !mBeautyView.acneSessionBitmap2.isRecycled()) {
                            mBeautyView.savedSessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap2, 0, 0, mBeautyView.paintBtm);
                            mBeautyView.sessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap2, 0, 0, mBeautyView.paintBtm);
                        }
                    }

                    if (!mBeautyMode.equals(BEAUTY_MODE.ACNE)) {
                        {
                            // Other tools commit sessionBitmap and seed filterBitmap from the new
                            // committed image; updateProgressApply then filters it with the saved
                            // filter index.
                            mBeautyView.savedSessionCanvas.drawBitmap(mBeautyView.sessionBitmap, 0, 0, mBeautyView.paintBtm);
                            mBeautyView.filterCanvas.drawBitmap(mBeautyView.savedSessionBitmap, 0, 0, mBeautyView.paintBtm);

                        }
                    }

                    updateProgressApply();

                    // With fragment adjustments pending, its queue re-renders filterBitmap through
                    // the BitmapReady callback; acne skips this step.
                    if (mEffectFragment.getParameter().isParameterChanged()) {
                        if (!mBeautyMode.equals(BEAUTY_MODE.ACNE)) {
                            mEffectFragment.execQueue();
                        }
                    }

                    // APPLY marks that no tool is open, and the matrix is refitted, which drops
                    // any pinch zoom, rotation or flip.
                    savedCanvasChanged = true;
                    mBeautyMode = BEAUTY_MODE.APPLY;
                    mBeautyView.setViewMatrix(viewWidth, viewHeight);
                }
            }
        }
    }

    /**
     * Window flags are set before super.onCreate and setContentView because a window feature can
     * only be requested before content is set. The source photo is decoded next, since
     * BeautyView's constructor copies it; face detection then runs synchronously, and finally the
     * views, seek bars, fragment and lists are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_photo_editing);
        context = this;
        WindowManager wm = getWindowManager();
        // Dialogs are created once here and shown or dismissed by the listeners and tasks; none
        // can be dismissed with back, so each stays until code dismisses it.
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

        Bundle extras = getIntent().getExtras();
        // A camera capture arrives as a file path under FromCam; otherwise the gallery path is
        // decoded with the MAX_SIZE extra passed along.
        if (getIntent() != null && getIntent().hasExtra("FromCam")) {
            Uri.parse(getIntent().getExtras().getString("FromCam"));
            mSourceBitmap = FileUtils.decodeFile(getIntent().getExtras().getString("FromCam"));
        } else {
            mSourceBitmap = ImageUtility.decodeBitmapFromFile(extras.getString("selectedImagePath"), extras.getInt("MAX_SIZE"));
        }
        // Without a decodable image BeautyView cannot be built, so the editor toasts and finishes
        // before any view is touched.
        if (mSourceBitmap == null) {

            Toast mToast = Toast.makeText(context, R.string.save_image_lib_loading_error_message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, mToast.getXOffset() / 2, mToast.getYOffset() / 2);
            mToast.show();
            finish();
            return;
        }

        mBeautyView = new BeautyView(this);
        // After recreation the saved detection results and flags are restored into the new view,
        // and detectFaces is told to skip native initialisation.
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

        // Display size via getSize on API 13 and newer, the deprecated getWidth and getHeight
        // before that.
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
        // Records the mouth state and, once detection is done, redraws the lips so the inner-mouth
        // clearing follows the switch.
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
        // The four seek bars share mSeekBarListener and a maximum of 25, so the listener tells
        // them apart only by mBeautyMode.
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
        // BeautyView sits above the toolbar; its size then arrives in onSizeChanged, which sets
        // viewWidth and viewHeight and fits the matrix.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ABOVE, R.id.toolbar);
        mMainLayout.addView(mBeautyView, p);
        mBeautyToolBar = findViewById(R.id.toolbar);
        mEffectContainer = findViewById(R.id.effect_fragment_container);
        mEffectContainer.setClickable(true);
        // Must follow the BeautyView construction, since the fragment is handed the view's
        // sessionBitmap.
        addEffectFragment();
        mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        // Start on the idle child so no panel is open.
        mViewFlipper.setDisplayedChild(4);
        mViewFlipper.bringToFront();
        // Builds mFilterAdapter, which the filter list receives just below.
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
        // mColorAdapter is still null at this point; each colour tool builds one and sets it again
        // when opened.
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
                    // While pressed, onDraw may have rebuilt filterBitmap from savedSessionBitmap,
                    // hiding the open tool's result; re-applying the filter from sessionBitmap
                    // brings it back. With fragment adjustments pending, the fragment's own render
                    // is left as it is.
                    if (!mEffectFragment.getParameter().isParameterChanged()) {
                        mBeautyView.applyFilter();
                    }

                    mBeautyView.invalidate();
                }
                return true;
            }
        });
    }

    /**
     * Click dispatcher keyed on view id for the toolbar, panels and buttons; some branches call it
     * again with another view, as btn_acne does to open manual acne. Ids not matched here go to
     * the effect fragment.
     */
    public void mOnClickCall(View rootView)
    {
        int id = rootView.getId();

        if(id == R.id.action_apply  || id == R.id.action_apply_auto || id == R.id.action_apply_color)
        {
            // the OK action runs once the interstitial check has finished
            FullAdsManage.fullScreenAdChecks(FullAdsManage.PREF_ON_EDITING_CLICKS, FullAdsManage.ATTR_EDIT_CLICKS, new FullAdsManage.GetBackPointer() {
                @Override
                public void returnAction() {
                    performOKClick();

                }
            });



        }
        else if (id == R.id.action_cancel || id == R.id.action_cancel_auto || id == R.id.action_cancel_color)
        {
            // Cancelling a pupil adjustment only restores the saved landmarks and returns to the
            // previous tool.
            if(mBeautyMode.equals(BEAUTY_MODE.LANDMARK)){
                updateProgressCancel();
                return;
            }

            setSelectedTab(4);
            if (isFaceDetected) {
                // Roll back: restore the committed filter index, free the tool's buffers, copy
                // savedSessionBitmap back over sessionBitmap, rebuild filterBitmap either through
                // the fragment queue or from savedSessionBitmap, and reapply the committed filter.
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
                // CANCEL, like APPLY, means no tool is open.
                mBeautyMode = BEAUTY_MODE.CANCEL;
            }
        }
        else  if (id == R.id.lin_auto){
            // Opens auto retouch at strength 0 and, if BeautyTask already finished, loads its
            // buffers so the first release can draw at once.
            mBeautyMode = BEAUTY_MODE.AUTO;
            setSelectedTab(3);
            openFilterFragment();
            mBeautyAutoSeekbar.setProgress(0);
            mTvActionBeauty.setText(getString(R.string.txt_auto_retouch));
            mBeautyView.progress = 0;
            if (isFaceDetected && !isFaceDetecting && !isBeautyDetecting)
                mBeautyView.getAutoBeautyBitmapFromBuffer();
        }

        else  if (id == R.id.btn_acne)
        {
            // Acne opens in manual mode by running the panel_manual branch.
            setFooterMode(FOOTER_MODE_PANEL_ACNE);
            mBeautyMode = BEAUTY_MODE.ACNE;
            setSelectedTab(0);
            mOnClickCall(mBeautyPanelManual);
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
            // The two acne working copies start as the committed image: acneSessionBitmap is the
            // base each acne redraw begins from, acneSessionBitmap2 collects the unfiltered result
            // that OK commits.
            if (mBeautyView.acneSessionBitmap == null || mBeautyView.acneSessionBitmap.isRecycled())
                mBeautyView.acneSessionBitmap = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (mBeautyView.acneSessionBitmap2 == null || mBeautyView.acneSessionBitmap2.isRecycled())
                mBeautyView.acneSessionBitmap2 = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            // Highlights manual, disables auto and greys undo; the auto branch below swaps the
            // icons back.
            mBeautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_manual, 0, 0);
            mBeautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_auto_disabled, 0, 0);
            mUndo.setImageResource(R.drawable.ic_undo_disabled);
            if (id == R.id.panel_auto)
            {
                // Auto acne starts at strength 0.
                mBeautyView.isManual = false;
                mBeautyPanelManual.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_manual_disabled, 0, 0);
                mBeautyPanelAuto.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_manual_auto, 0, 0);
                mUndo.setImageResource(R.drawable.ic_undo_disabled);
                mBeautyCustomSeekbar.setProgress(0);
                mBeautyView.progress = 0;
            }
            else if (id == R.id.panel_manual) {
                // Entering manual mode shows the acne base with the committed filter in
                // sessionBitmap.
                if (isFaceDetected) {
                    if (mBeautyView.acneSessionBitmap != null && !mBeautyView.acneSessionBitmap.isRecycled())
                        mBeautyView.sessionCanvas.drawBitmap(mBeautyView.acneSessionBitmap, 0, 0, mBeautyView.paintBtm);
                    EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.sessionBitmap);
                }
                mBeautyView.isManual = true;

                if (mBeautyView.isManuelAcneInit) {
                    // Back-converts the stored radius to a seek value, the inverse of the release
                    // formula: radius 34 with minScale 0.5 gives (int)(17 − 10) × 2 = 14, one
                    // below the 15 that produced it because of the integer halving there.
                    mBeautyCustomSeekbar.setProgress((int) (mBeautyView.circleRadius * mBeautyView.minScale - 10f)  * 2);

                } else {
                    // First manual entry: strength 15 and a radius of 17 / minScale, which equals
                    // what a release at 15 computes, e.g. 34 at minScale 0.5.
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
            // The stored slim strength is shown only after detection; before that the bar keeps
            // its position.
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

            // Eye bag, enlarge and brighten reopen at their last committed strength and also
            // preload it into the view, so OK without moving the bar keeps that value.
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
            // Colour tools open at strength 15; for lips that is alpha 15 × 6 = 90.
            mColorSeekBar.setProgress(15);
            mBeautyView.progress = 15;
            openLipColorFragment();
            // Re-highlights the lip colour used last before the list gets the new adapter.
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
            // Eye colour, foundation and blush hide the mouth switch; only lips show it.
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
            // Style 1 is highlighted to match the default that initBlush uses when blush was not
            // set up yet.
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
            // Saving closes any panel first and then writes the current rendering in
            // saveImageTask.
            setSelectedTab(4);

            ProgressDialog dialog= new ProgressDialog(MainEditingActivity.this);
            dialog.setMessage(getString(R.string.txtPleaseWait));
            dialog.setCancelable(false);
            new saveImageTask().execute();
        }
        else  if (id == R.id.button_save_reset)
        {
            // Reset paints the original photo into all three stages, restarts the three
            // precomputations on it, drops manual heals, resets stored strengths, the filter index
            // and the fragment parameters, and clears five init flags so those tools set up again
            // on next use.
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
            // Undo removes the newest heal, since getLastElement walks the insertion-ordered
            // mHeals to its end, then redraws manual acne; outside manual mode it only switches to
            // ACNE.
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
            // Same label and flag update as the switch listener, without redrawing the lips.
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
            // Each blush style rebuilds the cheek paths with its own shape and redraws at the
            // current strength and colour.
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
            // Anything else belongs to the effect fragment; its cancel and OK buttons also return
            // to the idle toolbar.
            if(mEffectFragment !=null)
                mEffectFragment.mOnClickCall(id);

            if (id == R.id.button_lib_cancel || id == R.id.button_lib_ok)
                setSelectedTab(4);

        }

    }

    /**
     * Runs inside saveImageTask's background work: captures BeautyView as drawn, trims the
     * transparent margins and hands the result to saveImageTaskMaking for writing and sharing. The
     * image therefore has the on-screen size of the picture, not the source bitmap's size.
     */
    private void create_Save_Image() {

        Log.v("TAG", "saveImageInCache is called");

        mFinalEditedBitmap = getMainFrameBitmap(mBeautyView);

        mFinalEditedBitmap = CropBitmapTransparency(mFinalEditedBitmap);

        saveImageBeauty(mFinalEditedBitmap);


    }

    /**
     * Exit-prompt variant: same capture and crop, written by saveImageTaskMakingBack, which does
     * not open the share screen.
     */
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

    /**
     * Passes the last saved JPEG path to the share screen under StringPath.
     */
    public void openShareActivity() {
        Intent sharePhotoIntent = new Intent(activity, SharePhotosActivity.class);
        sharePhotoIntent.putExtra("StringPath", mPathShareImage);
        startActivity(sharePhotoIntent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public Uri addImageToGallery(String filepath) {

        // MediaStore refuses "_data" on current Android, so the media scanner adds the file; it gives no Uri here
        MediaScannerConnection.scanFile(this, new String[]{filepath}, new String[]{"image/jpeg"}, null);
        return null;
    }

    /**
     * Returns the smallest sub-bitmap holding every pixel with non-zero alpha, or null when there
     * is none. Example: in a 4×3 bitmap where only (1,1) and (2,1) are opaque the bounds are x
     * 1..2 and y 1..1, giving a 2×1 crop at (1,1). Each pixel is read with getPixel, so the cost
     * grows with width × height.
     */
    Bitmap CropBitmapTransparency(Bitmap sourceBitmap) {

        // Bounds start inverted, min at the size and max at −1, so the first opaque pixel sets all
        // four; if none is found they stay inverted.
        int minX = sourceBitmap.getWidth();
        int minY = sourceBitmap.getHeight();
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < sourceBitmap.getHeight(); y++) {
            for (int x = 0; x < sourceBitmap.getWidth(); x++) {
                // The shift and mask pull the alpha byte out of the ARGB int.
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

    /**
     * Renders the view at its own size into an ARGB bitmap; pixels not covered by the fitted image
     * stay fully transparent, which is what CropBitmapTransparency strips.
     */
    private Bitmap getMainFrameBitmap(BeautyView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Walks the iterator to its end and returns the final element, which for mHeals is the most
     * recently added heal. The first next() throws NoSuchElementException on an empty collection,
     * so callers check the size first.
     */
    private Object getLastElement(final Collection c) {
        final Iterator itr = c.iterator();
        Object lastElement = itr.next();
        while(itr.hasNext()) {
            lastElement = itr.next();
        }
        return lastElement;
    }

    /**
     * Per-tool bookkeeping after a commit: stores the strength in parameters where the tool keeps
     * one, reapplies the committed filter to filterBitmap, frees buffers the tool no longer needs
     * and restarts precomputations on the new savedSessionBitmap. AUTO restarts smoothing and
     * acne, SKIN restarts auto retouch and acne, the other face tools restart all three, and
     * FILTER, APPLY, CANCEL and NONE do nothing.
     */
    private void updateProgressApply() {
        switch (mBeautyMode) {
            case AUTO:
                EffectFragment.setFilter(mBeautyView.parameters.savedFilterIndex, mBeautyView.filterBitmap);
                // The auto-retouch bitmaps were read from temp files and are mapped in again next
                // time, so they are freed here.
                if (mBeautyView.detailBitmapBeauty != null)
                    mBeautyView.detailBitmapBeauty.recycle();
                if (mBeautyView.dstBitmapBeauty != null)
                    mBeautyView.dstBitmapBeauty.recycle();


                // At strength 0 nothing was drawn, so savedSessionBitmap is unchanged and the
                // restarts are skipped.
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
                // Auto acne keeps its strength and frees its detail map; in both modes the working
                // copies and heals are dropped, since their result is now committed.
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

                // Eye bag masks were sampled from the old committed image, so they are freed and
                // rebuilt on the next eye bag release.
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
            // Applying a pupil adjustment returns to the tool that opened it, clears the landmark
            // handles and restarts all three precomputations.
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

    /**
     * Frees what an abandoned tool allocated; precomputations are not restarted because
     * savedSessionBitmap did not change.
     */
    private void updateProgressCancel() {
        switch (mBeautyMode) {
            case AUTO:
                // The acne detail map is left alone while AcneTask is still running.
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
                // Manual heals and both acne working copies are discarded; panel_auto or
                // panel_manual copies them fresh next time.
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
                // Cancelling eye colour also frees the dark-circle masks and clears
                // isDarkCircleInit, so they are rebuilt from savedSessionBitmap on next use.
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
            // Cancelling a pupil adjustment restores the pupil points and landmark lists from the
            // copies kept in parameters, then returns to the tool that opened it; each copy is
            // applied only when both the live value and the stored one exist.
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

    /**
     * Swaps the footer between the single strength seek bar (PANEL) and the acne controls
     * (PANEL_ACNE); other values only store the mode. INVISIBLE keeps the hidden containers'
     * layout space.
     */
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

    /**
     * Attaches the filter fragment once. After recreation the FragmentManager already holds it
     * under MY_FRAGMENT, so that instance is reused and given the new view's sessionBitmap;
     * otherwise a new one is created, given the intent extras and added to its container.
     */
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

    /**
     * Builds the lip palette adapter. Tapping a colour stores the index and, once detection is
     * done, sets up the lip masks if needed and redraws the lips at the current strength;
     * onIndexChanged only refreshes the filter preview.
     */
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

    /**
     * Eye-colour counterpart of openLipColorFragment, creating the lens layers on first use.
     */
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

    /**
     * Blush counterpart; on first use it sets up style 1.
     */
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

    /**
     * Foundation counterpart, setting up the face-sized base layer on first use.
     */
    public void openBaseColorFragment() {

        mColorAdapter = new MyRecyclerView(BeautyEditorHelper.colorPaletteBase, new MyRecyclerView.RecyclerAdapterIndexChangedListener() {
            @Override
            public void onIndexChanged(int position) {

                mBeautyView.applyFilter();
                mBeautyView.invalidate();
            }
        }, 100, false, R.drawable.ic_blush_stroke_row);
        mColorAdapter.setSelectedIndexChangedListener(new MyRecyclerView.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int selectedIndex) {
                selectedBaseColorIndex = selectedIndex;

                if (!isFaceDetecting && !mBeautyView.isBaseInit) {
                    mBeautyView.initBase();
                }
                if (!isFaceDetecting && mBeautyView.isBaseInit) {
                    new BaseTask(mBeautyView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Prepares filtering and the filter list: filterBitmap gets a copy of the source if missing,
     * the fragment's static paints are created once, and an adapter over the first 33 filter
     * thumbnails is built. A pick stores selectedFilterIndex and the index callback refreshes the
     * preview.
     */
    public void openFilterFragment() {
        if (mBeautyView.filterBitmap == null)
            mBeautyView.filterBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (EffectFragment.sepiaPaint == null)
            EffectFragment.initPaints();

        MyAdapterOption.RecyclerAdapterIndexChangedListener listener =
                new MyAdapterOption.RecyclerAdapterIndexChangedListener() {
                    @Override
                    public void onIndexChanged(int position) {
                        mBeautyView.applyFilter();
                        mBeautyView.invalidate();
                    }
                };

        int filterThumbs[] = new int[33];
        // arraycopy takes exactly 33 entries, so LibUtility.filterResThumb must hold at least that
        // many or an IndexOutOfBoundsException is thrown.
        System.arraycopy(LibUtility.filterResThumb, 0, filterThumbs, 0, filterThumbs.length);
        mFilterAdapter = new MyAdapterOption(filterThumbs, listener, R.color.lib_footer_second_bg, R.drawable.rl_list_color, 100, false);
        mFilterAdapter.setSelectedIndexChangedListener(new MyAdapterOption.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int selectedIndex) {
                selectedFilterIndex = selectedIndex;

            }
        });
    }

    /**
     * Works on a face crop for BeautyTask, which passes the left-eye landmarks as sourceLandmarks
     * and the right-eye landmarks as destLandmarks, so each half below treats one eye. For each
     * eye a feathered mask filled with the average colour around it is built, composited at the
     * given intensity and drawn back into dstCanvas at the mask's position.
     */
    private void removeDarkCircles(List<Landmark> sourceLandmarks, List<Landmark> destLandmarks, Bitmap srcBitmap, Rect faceRect, Canvas dstCanvas, int intensity) {
        Paint maskPaint = new Paint();
        // SRC_IN paint handed to the helper for the compositing step.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Check for landmarks
        if (sourceLandmarks == null || sourceLandmarks.size() == 0 || destLandmarks == null || destLandmarks.size() == 0) {
            return;
        }

        // Creating source and destination paths
        Path srcPath = BeautyEditorHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(sourceLandmarks, 2, 20));
        Path dstPath = BeautyEditorHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(destLandmarks, 2, 20));
        // referring source and destination paths to face rect co ordinates
        srcPath.offset(-faceRect.left, -faceRect.top);
        dstPath.offset(-faceRect.left, -faceRect.top);
        // Getting Bounds to generate only part of mask bitmaps
        Rect srcRect = BeautyEditorHelper.computeBounds(srcPath, srcBitmap);
        Rect dstRect = BeautyEditorHelper.computeBounds(dstPath, srcBitmap);


        Paint srcPaint = new Paint();
        Bitmap srcMask;
        // The average colour of the first eye's region seeds its mask.
        srcPaint.setColor(BeautyEditorHelper.getAverageColor(srcBitmap, srcRect));
        srcMask = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        Canvas srcCanvas = new Canvas();

        // generating masks for dark circles removal
        BeautyEditorHelper.featherBitmap(srcCanvas, srcPath, srcRect, srcBitmap, srcMask, srcPaint);
        // The paint is re-coloured from the second eye's region before that mask is built.
        srcPaint.setColor(BeautyEditorHelper.getAverageColor(srcBitmap, dstRect));

        Bitmap dstMask = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);

        BeautyEditorHelper.featherBitmap(srcCanvas, dstPath, dstRect, srcBitmap, dstMask, srcPaint);

        // referencing paths to bitmap co ordinates
        srcPath.offset(-srcRect.left, -srcRect.top);
        dstPath.offset(-dstRect.left, -dstRect.top);

        // removing dark circles
        Bitmap dstBitmapRoot = BeautyEditorHelper.removeDarkCircles(srcCanvas, srcMask, srcPath, srcPaint, maskPaint, intensity);
        // Each result is drawn at its region's top-left in crop coordinates, the same coordinates
        // the faceRect offset produced.
        if (dstBitmapRoot != null && !dstBitmapRoot.isRecycled())
            dstCanvas.drawBitmap(dstBitmapRoot, srcRect.left, srcRect.top, null);
        Bitmap dstBitmap = BeautyEditorHelper.removeDarkCircles(srcCanvas, dstMask, dstPath, srcPaint, maskPaint, intensity);
        if (dstBitmap != null && !dstBitmap.isRecycled())
            dstCanvas.drawBitmap(dstBitmap, dstRect.left, dstRect.top, null);

        dstBitmap.recycle();
        srcMask.recycle();
        dstMask.recycle();

    }

    /**
     * Exit prompt from the idle toolbar: yes saves through saveImageTaskBackPressed, which
     * finishes the activity after a successful save; no finishes at once without saving.
     */
    private void backButtonAlertBuilder() {

        final Dialog dialog = new Dialog(MainEditingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.alert_dialog);
        CustomTextView tv_yes = (CustomTextView) dialog.findViewById(R.id.tv_yes);
        CustomTextView tv_no = (CustomTextView) dialog.findViewById(R.id.tv_no);


        tv_yes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ProgressDialog saveDialog = new ProgressDialog(MainEditingActivity.this);
                saveDialog.setMessage(getString(R.string.txtPleaseWait));
                saveDialog.setCancelable(false);
                new saveImageTaskBackPressed().execute();
            }
        });

        tv_no.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.show();

    }

    /**
     * Finds the largest detected face and loads its landmarks into the view. Without saved state
     * it first initialises native detection on the source bitmap, and a zero result counts as
     * failure. Rectangles come as four ints per face, left, top, right, bottom, and the biggest
     * area wins: for [10,10,110,130, 200,50,260,120] the areas are 100×120 = 12000 and 60×70 =
     * 4200, so index 0 is used.
     */
    public void detectFaces(BeautyView view, boolean isRetDetection) {
        isFaceDetecting = true;

        if (!isRetDetection) {
            if (BeautyJNI.initFaceDetection(mSourceBitmap, mDatFilePath) == 0) {
                retFuncDetection(mBeautyView, false);
                return;
            }
        }

        // Detect and find biggest face
        int faceRect[] = BeautyJNI.getFaceRect();
        // The activity's faceRect copy is clamped to the bitmap; the view's faceRect below comes
        // from Face and is widened separately.
        this.faceRect = new int[4];
        int largestIndex = 0; // Find the index of the larger face
        int size = faceRect.length / 4;
        int largestSize = 0;
        for (int currentIndex = 0; currentIndex < size; currentIndex++) {
            if ((faceRect[4 * currentIndex + 2] - faceRect[4 * currentIndex]) * (faceRect[4 * currentIndex + 3] - faceRect[4 * currentIndex + 1]) > largestSize) {
                largestSize = (faceRect[4 * currentIndex + 2] - faceRect[4 * currentIndex]) * (faceRect[4 * currentIndex + 3] - faceRect[4 * currentIndex + 1]);
                largestIndex = currentIndex;
                this.faceRect[0] = Math.max(0, faceRect[4 * currentIndex]);
                this.faceRect[1] = Math.max(0, faceRect[4 * currentIndex + 1]);
                this.faceRect[2] = Math.min(faceRect[4 * currentIndex + 2], mSourceBitmap.getWidth());
                this.faceRect[3] = Math.min(faceRect[4 * currentIndex + 3], mSourceBitmap.getHeight());
            }
        }

        // Landmarks are fetched for the winning index only.
        faceLandmarks = BeautyJNI.getFaceLandmarks(largestIndex);
        view.face = new Face(faceLandmarks, this.faceRect);
        // Landmark groups are appended to the lists created by the BeautyView constructor; each
        // new view gets them once, from this call.
        view.leftEyeLandmarks.addAll(view.face.getLeftEyeLandmarks());
        view.rightEyeLandmarks.addAll(view.face.getRightEyeLandmarks());
        view.noseLandmarks.addAll(view.face.getNoseLandmarks());
        view.leftSlimLandmarks.addAll(view.face.getLeftSlimLandmarks());
        view.rightSlimLandmarks.addAll(view.face.getRightSlimLandmarks());
        view.outMouthLandmarks.addAll(view.face.getOuterMouthLandmarks());
        view.inMouthLandmarks.addAll(view.face.getInnerMouthLandmarks());
        view.faceRect = view.face.getFaceRect();
        // Widens the face rectangle; each step reads width() or height() after the previous
        // change. Example: left 100, top 100, right 200, bottom 220 gives left 100 − 12 = 88, top
        // 100 − 60 = 40, right 200 + (200 − 88)/8 = 214, bottom 220 + (220 − 40)/8 = 242, all
        // clamped to the bitmap.
        view.faceRect.left = Math.max(0, view.faceRect.left - view.faceRect.width() / 8);
        view.faceRect.top = Math.max(0, view.faceRect.top - view.faceRect.height() / 2);
        view.faceRect.right = Math.max(0, Math.min(mSourceBitmap.getWidth(), (view.faceRect.right + view.faceRect.width() / 8)));
        view.faceRect.bottom = Math.max(0, Math.min(mSourceBitmap.getHeight(), (view.faceRect.bottom + view.faceRect.height() / 8)));
        // smoothPaint uses ADD transfer mode and is handed to smoothenFace; acnePaint goes to
        // autoAcneRemove; both filter bitmaps when scaled.
        view.smoothPaint = new Paint();
        view.smoothPaint.setFilterBitmap(true);
        view.smoothPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        view.acnePaint = new Paint();
        view.acnePaint.setFilterBitmap(true);
        retFuncDetection(mBeautyView, true);
    }

    /**
     * Records the detection outcome and closes the detection dialog. On success it starts the
     * three precomputations from the original photo: BeautyTask on AsyncTask's serial executor,
     * SmoothTask and AcneTask on the thread pool so they run alongside it. On failure
     * isFaceDetecting stays true and no task starts, so face tools answer seek-bar releases with
     * the detection-failed toast.
     */
    public void retFuncDetection(BeautyView view, boolean detected) {
        if (detected) {
            isFaceDetected = true;
            isFaceDetecting = false;
            if (pd.isShowing()) {
                try {
                    pd.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mBeautyTask = new BeautyTask(view, mSourceBitmap, "beauty init");
            mBeautyTask.execute();
            mSmoothTask = new SmoothTask(view, mSourceBitmap, "smooth init");
            mSmoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mAcneTask = new AcneTask(view, mSourceBitmap, "acne init");
            mAcneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            isFaceDetected = false;
            if (pd.isShowing()) {
                try {
                    pd.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * A child result with code 11 closes this editor too, reporting RESULT_OK to whatever started
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 11) {
            Toast.makeText(activity, "resume", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

    }

    /**
     * Whitens teeth: repaints sessionBitmap from the committed image and lays the blended teeth
     * bitmap over the inner mouth at alpha progress × 4, so strength 25 gives 100 of 255. Nothing
     * is drawn until initTeeth has created teethDrawPaint.
     */
    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public TeethTask(BeautyView bv) {
            this.bv = bv;

        }

        @Override
        protected void onPreExecute() {
            // Shared wait dialog; onPostExecute dismisses it after the filter preview is
            // refreshed.
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (bv.teethDrawPaint != null) {
                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);
                bv.teethDrawPaint.setAlpha(bv.progress * 4);
                if (bv.teethBitmap != null && !bv.teethBitmap.isRecycled())
                    bv.sessionCanvas.drawBitmap(bv.teethBitmap, bv.teethRect.left, bv.teethRect.top, bv.teethDrawPaint);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Precomputes skin smoothing for the face rectangle: the face pixels are bilateral-filtered,
     * the filtered image and the remaining detail are stored as RGB_565 bitmaps, and both are
     * dumped raw into dstSkin.tmp and dtlSkin.tmp. getSkinBitmapFromBuffer maps the same byte
     * counts back, so the face rectangle must not change between the two.
     */
    public class SmoothTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap bitmap;
        String msg;

        public SmoothTask(BeautyView bv, Bitmap bitmap, String msg) {
            this.bv = bv;
            this.bitmap = bitmap;
            this.msg = msg;
        }

        @Override
        protected void onPreExecute() {

            isSmoothDetecting = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No usable face rectangle means nothing to compute.
            if (bv.faceRect == null || bv.faceRect.width() == 0 || bv.faceRect.height() == 0)
                return null;
            int faceWidth = bv.faceRect.width();
            int faceHeight = bv.faceRect.height();
            int pixels[] = new int[faceWidth * faceHeight];
            // A bitmap wider than the face is read at the face offset; otherwise it is read from
            // its origin as if it were already the face crop.
            if (bitmap.getWidth() > faceWidth)
                bitmap.getPixels(pixels, 0, faceWidth, bv.faceRect.left, bv.faceRect.top, faceWidth, faceHeight);
            else
                bitmap.getPixels(pixels, 0, faceWidth, 0, 0, faceWidth, faceHeight);

            if (!isCancelled()) {
                // pixels is stored as the detail bitmap after generateDetailMapArray, so that call
                // is relied on to turn the array into the detail map in place.
                int pixelsFiltered[] = BeautyJNI.applyBilateralFilter(pixels, faceWidth, faceHeight, 3, 4);
                bv.dstBitmapSmooth = Bitmap.createBitmap(faceWidth, faceHeight, Bitmap.Config.RGB_565);
                bv.detailBitmapSmooth = Bitmap.createBitmap(faceWidth, faceHeight, Bitmap.Config.RGB_565);


                if (bv.dstBitmapSmooth != null && !bv.dstBitmapSmooth.isRecycled()) {
                    bv.dstBitmapSmooth.setPixels(pixelsFiltered, 0, faceWidth, 0, 0, faceWidth, faceHeight);
                    BeautyJNI.generateDetailMapArray(pixels, pixelsFiltered);
                } else
                    return null;

                if (bv.detailBitmapSmooth != null && !bv.detailBitmapSmooth.isRecycled()) {
                    bv.detailBitmapSmooth.setPixels(pixels, 0, faceWidth, 0, 0, faceWidth, faceHeight);
                } else
                    return null;

                try {
                    File skinBitmapDstFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSkin.tmp");
                    File skinBitmapDetailFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");
                    // An old file is deleted and recreated empty; mapping in READ_WRITE mode then
                    // grows it to the requested size, rowBytes × height, e.g. 600 × 400 = 240000
                    // bytes for a 300×400 RGB_565 face.
                    if (skinBitmapDstFile.exists()) {
                        skinBitmapDstFile.delete();
                        skinBitmapDstFile.createNewFile();
                    }
                    FileChannel fc = new RandomAccessFile(skinBitmapDstFile, "rw").getChannel();
                    MappedByteBuffer mbb = fc
                            .map(FileChannel.MapMode.READ_WRITE, 0, bv.dstBitmapSmooth.getRowBytes() * faceHeight);
                    bv.dstBitmapSmooth.copyPixelsToBuffer(mbb);
                    // Each bitmap is recycled right after its dump, so the data lives only in the
                    // file until getSkinBitmapFromBuffer maps it back.
                    bv.dstBitmapSmooth.recycle();
                    fc.close();

                    if (skinBitmapDetailFile.exists()) {
                        skinBitmapDetailFile.delete();
                        skinBitmapDetailFile.createNewFile();
                    }
                    RandomAccessFile skinFile = new RandomAccessFile(skinBitmapDetailFile, "rw");
                    FileChannel skinChannel = skinFile.getChannel();
                    MappedByteBuffer buffer = skinChannel.map(FileChannel.MapMode.READ_WRITE, 0, bv.detailBitmapSmooth.getRowBytes() * faceHeight);
                    bv.detailBitmapSmooth.copyPixelsToBuffer(buffer);
                    bv.detailBitmapSmooth.recycle();
                    skinChannel.close();
                    skinFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                // A skin release that arrived while this ran is drawn now from the fresh files.
                if (reloadProgressSkin) {
                    bv.getSkinBitmapFromBuffer();
                    bv.drawSmoothFace();
                    bv.applyFilter();
                    bv.invalidate();
                    reloadProgressSkin = false;
                }
                isSmoothDetecting = false;
                if (mSkinDialog.isShowing()) {
                    try {
                        mSkinDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Applies the slimming warp: cuts the face rectangle out of the committed image, runs the
     * field warp on that crop and paints it back into sessionBitmap at the face position. The
     * dialog message is switched to the slimming text for the run and back to the general text
     * afterwards.
     */
    public class SlimFaceTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public SlimFaceTask(BeautyView bv) {
            this.bv = bv;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.slimming));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Bitmap faceSlimBitmap = Bitmap.createBitmap(bv.savedSessionBitmap, bv.faceRect.left, bv.faceRect.top, bv.faceRect.width(), bv.faceRect.height());
            if (bv == null || bv.fwf == null || bv.fwf.getInLines() == null || bv.fwf.getOutLines() == null || faceSlimBitmap == null || bv.faceRect == null)
                return null;
            bv.fwf.filter(faceSlimBitmap, bv.faceRect.width(), bv.faceRect.height());
            if (faceSlimBitmap != null && !faceSlimBitmap.isRecycled()) {
                // Only the face area of sessionBitmap is replaced; the rest keeps what it held.
                bv.sessionCanvas.drawBitmap(faceSlimBitmap, bv.faceRect.left, bv.faceRect.top, null);
                faceSlimBitmap.recycle();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Restored only when the dialog was showing, back to the general wait text.
                progressDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

    /*
     * Interactive beauty preview: matrix fitting, touch handling, boundary
     * clamping, animation and the blush and base overlay paths.
     */
    public class BeautyView extends View {
        /**
         * Smoothed face and detail buffers: the ...Smooth pair belongs to skin smoothing, the
         * ...Beauty pair to auto retouch; all are face-rectangle sized RGB_565 bitmaps rebuilt
         * from temp files.
         */
        Bitmap dstBitmapSmooth;
        Bitmap dstBitmapBeauty;
        Bitmap baseBitmap;
        /**
         * Acne working copies of the committed image: acneSessionBitmap is where each acne redraw
         * starts, acneSessionBitmap2 receives the unfiltered result that OK commits.
         */
        Bitmap acneSessionBitmap;
        Bitmap acneSessionBitmap2;
        Bitmap detailBitmapSmooth;
        Bitmap detailBitmapBeauty;
        /**
         * Auto-acne detail map from AcneTask; recycled after AcneTask writes detail.tmp and mapped
         * back by getAcneBitmapFromBuffer.
         */
        Bitmap detailBitmapAcne;
        /**
         * Face rectangle in bitmap pixels, widened in detectFaces; all precompute buffers and temp
         * files are sized from it.
         */
        Rect faceRect;
        /**
         * Foundation state from initBase: basePath frames the face rectangle, basePaint carries
         * the wide blur, baseCanvas draws into baseBitmap and basePix is the working pixel array
         * of the same size.
         */
        Path basePath;
        Paint basePaint;
        Paint baseDrawPaint;
        int[] basePix;
        Canvas baseCanvas;
        /**
         * Inverse of matrixBitmap, used to map touches into bitmap pixels; initManualAcne creates
         * it, and touch handling is ignored until it exists.
         */
        Matrix inverseMatrix;
        Paint acnePaint;
        Paint blushPaint;
        Paint blushDrawPaint;
        Bitmap leftEyeBag;
        Face face;
        /**
         * Per-side blush state from initBlush: the path in local coordinates, the rectangle it
         * occupies in the bitmap, an ARGB bitmap of that size with its canvas, and a pixel array
         * for blending.
         */
        Bitmap leftBlushBitmap;
        Canvas leftBlushCanvas;
        Rect leftBlushRect;
        int[] leftBlushPix;
        Path leftBlushPath;
        /**
         * Screen boxes for the acne magnifier in the top-left and top-right corners.
         */
        Rect leftDrawRect;
        Bitmap eyeColorBitmapLeft;
        Bitmap eyeColorBitmapRight;
        Rect leftRectBag;
        Path leftEyeBagPath;
        Rect leftRectEnlarge;
        Rect leftRectBright;
        Path leftEyePath;
        Bitmap lipMaskBitmap;
        Rect lipRect;
        Path baseEyePathLeft;
        Path baseEyePathRight;
        Path baseMouthPath;
        Paint lipDrawPaint;
        Canvas lipCanvas;
        int[] lipPixels;
        /**
         * Pupil circle size in bitmap pixels for eye colour; set to 1.5× the eye height on the
         * first initEyeColor and changed by the landmark seek bar.
         */
        int eyeRadius;
        /**
         * Lens mask and lens image scaled to an eyeRadius square; EyeColorTask recolours the mask
         * pixels.
         */
        Bitmap eyeContactMask;
        Bitmap eyeContact;
        int[] eyeContactMaskPix;
        Canvas eyeContactCanvas;
        SparseArray<CircleArea> mCirclePointer;
        /**
         * Manual acne brush radius in bitmap pixels, set from the custom seek bar as (progress/2 +
         * 10) / minScale.
         */
        int circleRadius;
        /**
         * Pending frame runnable of startAnimator, removed before a new animation starts.
         */
        Runnable animator;
        /**
         * Warp filter for slimming, created by initSlimFace.
         */
        FieldWarpFilter fwf;
        /**
         * Corner triangles that BaseTask paints over the foundation layer.
         */
        Path border, border1, border2, border3;
        Path inLipPath;
        Paint innerLipPaint;
        Bitmap teethBitmap;
        Paint smoothPaint;
        /**
         * The three-stage pipeline: savedSessionCanvas draws into the committed image,
         * sessionCanvas into the open tool's result, filterCanvas into the displayed filtered
         * copy.
         */
        Canvas sessionCanvas, filterCanvas, savedSessionCanvas;
        Bitmap sessionBitmap, savedSessionBitmap;
        /**
         * Shared bitmap paint with filtering on, used for most full-image copies.
         */
        Paint paintBtm;
        /**
         * Committed strengths, filter index and magnifier side; see BeautyParams.
         */
        BeautyParams parameters;
        /**
         * Maps bitmap pixels to view pixels; setViewMatrix replaces it with a new Matrix, so it
         * stays null until the view first gets a non-zero size.
         */
        Matrix matrixBitmap;
        Bitmap rightBlushBitmap;
        Canvas rightBlushCanvas;
        Paint teethDrawPaint;
        int[] rightBlushPix;
        Bitmap rightEyeBag;
        Rect rightBlushRect;
        Path rightBlushPath;
        Path rightEyeBagPath;
        Path rightEyePath;
        /**
         * Boundary snap animation: 20 frames at 15 ms, about 300 ms in all.
         */
        boolean animate = false;
        int animationCount = 0;
        int animationLimit = 20;
        /**
         * Reused outputs of getCenterOfImage.
         */
        PointF centerOriginal = new PointF();
        float[] f = new float[2];
        /**
         * True while the compare button is held; onDraw and the fragment callback check it.
         */
        boolean isCompare = false;
        /**
         * True until initEyeColor has asked for pupil positions once; kept in instance state.
         */
        boolean isFirstTime = true;
        /**
         * Acne mode; manual by default.
         */
        boolean isManual = true;
        /**
         * Scratch rectangles for checkBoundries.
         */
        RectF viewRect;
        RectF bitmapRect;
        /**
         * Scratch for the nine matrix values.
         */
        float[] values;
        /**
         * mCircles holds at most one pending acne tap; mLandmarks holds the landmark handles drawn
         * by onDraw, where id −1 marks a pupil.
         */
        HashSet<CircleArea> mCircles;
        HashSet<CircleArea> mLandmarks;
        SparseArray<CircleArea> mLandmarkPointer;
        boolean landmarkMoved = false;
        public Bitmap filterBitmap;
        float mLastTouchX;
        float mLastTouchY;
        /**
         * Pointer id of the gesture; reset to 1 when a gesture ends.
         */
        private int mActivePointerId = 1;
        private ScaleGestureDetector mScaleDetector;
        Paint mPaintPath, mRectPaint, mCirclePaint, pupilPaint, strokePaint;
        List<Landmark> noseLandmarks;
        /**
         * Current strength 0–25, written by the seek-bar listener before a task starts and read by
         * all drawing code.
         */
        int progress;
        /**
         * Half the side of the magnifier square, in view pixels.
         */
        int magnifyArea;
        RectF magnifyRect;
        RectF magnifyDstRect;
        /**
         * Healed patches in insertion order; undo removes the newest and the acne draw methods
         * repaint them all.
         */
        LinkedHashSet<BitmapArea> mHeals;
        /**
         * Pupil centres in bitmap pixels.
         */
        android.graphics.Point pupilLeft;
        android.graphics.Point pupilRight;
        /**
         * Integer copy of the magnifier source rectangle.
         */
        Rect tmpRect;
        Path outLipPath;
        Paint outerLipPaint;
        Canvas tmpCanvas;
        /**
         * Source bitmap size, captured in the constructor.
         */
        int bitmapWidth;
        int bitmapHeight;
        int frameDuration = 15; // delay between animation frames in ms
        /**
         * Fit scale from setViewMatrix; also the smallest pinch-zoom scale and the divisor that
         * keeps the acne brush the same size on screen.
         */
        float minScale = 0.1f;
        /**
         * Extra offsets added by setScaleMatrix(0) and setMatrixCenterEx; zero unless changed.
         */
        int offsetX = 0;
        int offsetY = 0;
        List<Landmark> outMouthLandmarks;
        /**
         * Per-tool setup flags; each tool runs its init method while its flag is false.
         */
        boolean isBaseInit;
        boolean isBlushInit;

    // eye color
    Rect leftRectColor, rightRectColor;
    Rect leftMaskRect, rightMaskRect;
    boolean isEyeColorInit;

    // lip gloss
    boolean isLipInit;

    // teeth whitening
    Rect teethRect;
    boolean isTeethInit;
        List<Landmark> leftEyeLandmarks;
        List<Landmark> rightEyeLandmarks;
        List<Landmark> leftSlimLandmarks;
        List<Landmark> rightSlimLandmarks;
        /**
         * Moved first contour points for slimming, in face-rectangle coordinates.
         */
        Point newLeft;
        Point newRight;
        Rect rightDrawRect;
        Rect rightRectBag;
        Rect rightRectBright;
        Rect rightRectEnlarge;
        boolean isBrightenInit;
        boolean isEnlargeInit;
        boolean isDarkCircleInit;
        boolean isSlimFaceInit;
        boolean isManuelAcneInit;
        List<Landmark> inMouthLandmarks;

        /**
         * Float pair used for the moved slim points.
         */
        public class Point {
            float x;
            float y;

            Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
       }

        /**
         * A healed square: the inpainted bitmap and its top-left corner in bitmap pixels.
         */
        private class BitmapArea {
            Bitmap bmp;
            int x;
            int y;

            BitmapArea(Bitmap mBmp, int mX, int mY) {
                bmp = mBmp;
                x = mX;
                y = mY;
            }
        }

        /**
         * Pinch zoom about the gesture focus. Each event's factor is clamped to 0.1..5, and if the
         * resulting X scale falls under minScale the matrix is scaled back up about the same
         * focus: at minScale 0.5 and 0.4 after the step, a further 1.25× restores 0.5.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] focusXY = {detector.getFocusX(), detector.getFocusY()};
                // bound min/max
                float adjustedScale = Math.max(0.1F, Math.min(detector.getScaleFactor(), 5.0F));
                matrixBitmap.postScale(adjustedScale, adjustedScale, focusXY[0], focusXY[1]);
                matrixBitmap.getValues(values);
                float currentScale = values[Matrix.MSCALE_X];
                if (currentScale < minScale)
                    matrixBitmap.postScale(minScale/currentScale, minScale/currentScale, focusXY[0], focusXY[1]);

                invalidate();
                return true;
            }
        }

        /**
         * Reads mSourceBitmap, so the activity must have decoded it first. Makes three mutable
         * ARGB copies of it for the pipeline, the landmark lists detectFaces fills, and the paints
         * for handles and pupil marks; the matrix comes later in onSizeChanged.
         */
        public BeautyView(Context context) {
            super(context);
            paintBtm = new Paint();
            paintBtm.setFilterBitmap(true);

            bitmapWidth = mSourceBitmap.getWidth();
            bitmapHeight = mSourceBitmap.getHeight();

            mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            mPaintPath = new Paint();
            mRectPaint = new Paint();
            tmpCanvas = new Canvas();
            // Initialize all other parameters
            parameters = new BeautyParams();
            values = new float[9];
            sessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            filterBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            savedSessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            sessionCanvas = new Canvas(sessionBitmap);
            savedSessionCanvas = new Canvas(savedSessionBitmap);
            filterCanvas = new Canvas(filterBitmap);
            viewRect = new RectF();
            bitmapRect = new RectF();
            leftEyeLandmarks = new ArrayList<>();
            rightEyeLandmarks = new ArrayList<>();
            noseLandmarks = new ArrayList<>();
            leftSlimLandmarks = new ArrayList<>();
            rightSlimLandmarks = new ArrayList<>();
            inMouthLandmarks = new ArrayList<>();
            outMouthLandmarks = new ArrayList<>();
            isTeethInit = false;
            isEyeColorInit = false;
            isBaseInit = false;
            isBlushInit = false;
            isLipInit = false;
            isManuelAcneInit = false;
            isSlimFaceInit = false;
            isDarkCircleInit = false;
            isEnlargeInit = false;
            isBrightenInit = false;
            mCirclePaint = new Paint();
            mCirclePaint.setColor(Color.WHITE);
            mCirclePaint.setStrokeWidth(3);
            mCirclePaint.setStyle(Paint.Style.FILL);
            mCirclePaint.setAntiAlias(true);

            pupilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pupilPaint.setColor(0x7FFF7F50);
            pupilPaint.setStyle(Paint.Style.FILL);

            strokePaint = new Paint();
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(1);
            strokePaint.setColor(Color.BLACK);
        }

        /**
         * Each size change refits the image, which drops any zoom or rotation.
         */
        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);
            viewWidth = xNew;
            viewHeight = yNew;
            setViewMatrix(xNew, yNew);
        }

        /**
         * Draws filterBitmap through the matrix, then landmark handles and magnifiers. While
         * compare is held with no tool open or with fragment adjustments pending, the untouched
         * source is drawn instead; inside a tool, filterBitmap is rebuilt from the committed image
         * with the committed filter, so compare shows the state before the open tool.
         */
        @Override
        public void onDraw(Canvas canvas) {
            if (isCompare) {
                if (mBeautyMode.equals(BEAUTY_MODE.APPLY) || mBeautyMode.equals(BEAUTY_MODE.CANCEL) || mBeautyMode.equals(BEAUTY_MODE.NONE)) {
                    canvas.drawBitmap(mSourceBitmap, matrixBitmap, paintBtm);
                    return;
                }
                else if(mEffectFragment.getParameter().isParameterChanged()){
                    canvas.drawBitmap(mSourceBitmap, matrixBitmap, paintBtm);
                    return;
                }
                else {
                    filterCanvas.drawBitmap(savedSessionBitmap, 0, 0, null);
                    EffectFragment.setFilter(parameters.savedFilterIndex, filterBitmap);
                }
            }
            canvas.drawBitmap(filterBitmap, matrixBitmap, paintBtm);
            // Draw landmark circle
            if (mLandmarks != null) {
                for (CircleArea e : mLandmarks) {
                    float[] cor = {e.centerX, e.centerY};
                    mBeautyView.matrixBitmap.mapPoints(cor);
                    mCirclePaint.setColor(e.paintColor);
                    // A pupil handle is a translucent disc of radius eyeRadius/2 with a dot of
                    // eyeRadius/10; other handles are a filled circle with an outline; mapRadius
                    // scales all of them to the screen.
                    if (e.id == -1) {
                        canvas.drawCircle(cor[0], cor[1], matrixBitmap.mapRadius(eyeRadius / 2), pupilPaint);
                        canvas.drawCircle(cor[0], cor[1], matrixBitmap.mapRadius((eyeRadius / 10)), mCirclePaint);
                    }
                    else {
                        canvas.drawCircle(cor[0], cor[1], matrixBitmap.mapRadius(e.radius), mCirclePaint);
                        canvas.drawCircle(cor[0], cor[1], matrixBitmap.mapRadius(e.radius), strokePaint);
                    }
                }
            }
            // Draw manual acne circles
            if (mCircles != null) {
                for (CircleArea e : mCircles) {
                    drawMagnifiedRect(canvas, e.xPos, e.yPos);
                }
            }
        }

        /**
         * Blends the auto-retouch buffers over the face at the current strength; unlike
         * drawSmoothFace it does not first repaint sessionBitmap from the committed image.
         */
        private void drawAutoBeauty() {
            BeautyEditorHelper.smoothenFace(sessionCanvas, dstBitmapBeauty, detailBitmapBeauty, faceRect, progress, smoothPaint);
        }

        /**
         * Rebuilds sessionBitmap for manual acne: restart from the acne base, apply the committed
         * filter, then lay each heal patch both unfiltered onto acneSessionBitmap2 and, through a
         * filtered copy, onto sessionBitmap.
         */
        private void drawManualAcne() {
            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;

            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm); //Clear canvas

            EffectFragment.setFilter(parameters.savedFilterIndex, sessionBitmap); //Apply Active Filter

            // acne session must be kept untouched without filters
            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;

            Canvas canvas2 = new Canvas(acneSessionBitmap2);

            // Replace problematic regions with neighborhood
            for (BitmapArea e : mHeals) {
                canvas2.drawBitmap(e.bmp, e.x, e.y, null);

                Bitmap tempB = e.bmp.copy(Bitmap.Config.ARGB_8888, true);
                EffectFragment.setFilter(parameters.savedFilterIndex, tempB); //Apply Active Filter
                sessionCanvas.drawBitmap(tempB, e.x, e.y, null);
                tempB.recycle();
            }
            // Reset session if all acne is healed
            if(mHeals.size()==0)
                canvas2.drawBitmap(acneSessionBitmap, 0, 0, null);

            // Show touched areas with circle
            for (CircleArea e : mCircles)
                sessionCanvas.drawCircle(e.centerX, e.centerY, e.radius, mRectPaint);
        }

        /**
         * Auto acne: restart from the acne base, run automatic removal using the committed image
         * and the detail map at the current strength, add the manual heals, then copy the result
         * into both acne bitmaps.
         */
        private void drawAutoAcne() {
            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                acneSessionBitmap = mBeautyView.savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);


            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                acneSessionBitmap2 = savedSessionBitmap.copy(Bitmap.Config.ARGB_8888, true);

            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;

            sessionCanvas.drawBitmap(acneSessionBitmap, 0, 0, paintBtm); //Clear canvas

            BeautyEditorHelper.autoAcneRemove(sessionCanvas, savedSessionBitmap, detailBitmapAcne, faceRect, progress, acnePaint);

            // Replace problematic regions with neighborhood
            for (BitmapArea e : mHeals) {
                sessionCanvas.drawBitmap(e.bmp, e.x, e.y, null);
            }

            // acne session must be kept untouched without filters
            if (acneSessionBitmap == null || acneSessionBitmap.isRecycled())
                return;

            Canvas canvas2 = new Canvas(acneSessionBitmap);
            canvas2.drawBitmap(sessionBitmap, 0, 0, null);

            // acne session must be kept untouched without filters
            if (acneSessionBitmap2 == null || acneSessionBitmap2.isRecycled())
                return;

            Canvas canvas3 = new Canvas(acneSessionBitmap2);
            canvas3.drawBitmap(sessionBitmap, 0, 0, null);
        }

        private void drawSmoothFace() {
            // clear all previous drawings
            sessionCanvas.drawBitmap(savedSessionBitmap, 0, 0, paintBtm);
            // At strength 0 the face stays as committed.
            if (progress != 0)
                BeautyEditorHelper.smoothenFace(sessionCanvas, dstBitmapSmooth, detailBitmapSmooth, faceRect, progress, smoothPaint);
        }

        /**
         * Refreshes the displayed image from sessionBitmap. Pending fragment adjustments are
         * rendered by the fragment's queue, whose callback writes filterBitmap; otherwise
         * sessionBitmap is copied in and the currently picked filter, not the committed one, is
         * applied.
         */
        private void applyFilter() {
            if(mEffectFragment.getParameter().isParameterChanged()) {
                mEffectFragment.execQueue();
            } else {
                filterCanvas.drawBitmap(sessionBitmap, 0, 0, null);
                EffectFragment.setFilter(selectedFilterIndex, filterBitmap);
            }
        }

        private void getAcneBitmapFromBuffer() {
            // Load the acne removal detail data from its temp file

            detailBitmapAcne = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            // The mapped length is rowBytes × face height, the same count AcneTask wrote, so the
            // face rectangle must be unchanged since then; on any exception the bitmap stays
            // blank.
            try {
                RandomAccessFile f1 = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp"), "rw");
                FileChannel channel = f1.getChannel();
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapAcne.getRowBytes() * faceRect.height());
                detailBitmapAcne.copyPixelsFromBuffer(buffer);
                channel.close();
                f1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps dtlSmth.tmp and dstSmth.tmp, written by BeautyTask, into new face-sized RGB_565
         * bitmaps for drawAutoBeauty; an exception leaves them blank.
         */
        private void getAutoBeautyBitmapFromBuffer() {

            detailBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            dstBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile f1 = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp"), "rw");
                FileChannel channel = f1.getChannel();
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapBeauty.getRowBytes() * faceRect.height());
                detailBitmapBeauty.copyPixelsFromBuffer(buffer);
                f1.close();

                f1 = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp"), "rw");
                channel = f1.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, dstBitmapBeauty.getRowBytes() * faceRect.height());
                dstBitmapBeauty.copyPixelsFromBuffer(buffer);
                channel.close();
                f1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Maps the SmoothTask files back into the skin buffers, creating each bitmap only when its
         * file is non-empty and the old one is missing or recycled.
         */
        private void getSkinBitmapFromBuffer() {

            MappedByteBuffer buffer;
            try {

                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSkin.tmp");

                //Recreate the Destination Bitmap
                if (file.length() != 0) {
                    if (detailBitmapSmooth == null || detailBitmapSmooth.isRecycled()) {
                        detailBitmapSmooth = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
                    }
                }

                RandomAccessFile f1 = new RandomAccessFile(file, "rw");
                FileChannel channel = f1.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapSmooth.getRowBytes() * faceRect.height());
                detailBitmapSmooth.copyPixelsFromBuffer(buffer);
                f1.close();

                file = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSkin.tmp");

                //Recreate the Destination Bitmap
                if (file.length() != 0) {
                    if (dstBitmapSmooth == null || dstBitmapSmooth.isRecycled()) {
                        dstBitmapSmooth = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
                    }
                }

                f1 = new RandomAccessFile(file, "rw");
                channel = f1.getChannel();
                buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, dstBitmapSmooth.getRowBytes() * faceRect.height());
                dstBitmapSmooth.copyPixelsFromBuffer(buffer);
                channel.close();
                f1.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Changes the view transform and requests a redraw. Mode 0 fits and centres on the
         * existing matrix: view 1080×1920 and bitmap 2000×1500 give scale min(0.54, 1.28) = 0.54,
         * dx 0 and dy (1920 − 810)/2 = 555. Rotations and flips pivot on the image centre as
         * currently shown, so they stack on earlier steps.
         */
        public void setScaleMatrix(int mode) {
            PointF centers = getCenterOfImage();
            if (mode == 0) {
                // center bitmap
                matrixBitmap.reset();
                float fWidth = Math.min((float)viewWidth / bitmapWidth, (float)viewHeight / bitmapHeight);
                float dx = offsetX + (viewWidth - fWidth * bitmapWidth) * 0.5f;
                float dy = offsetY + (viewHeight - fWidth * bitmapHeight) * 0.5f;

                matrixBitmap.postScale(fWidth, fWidth);
                matrixBitmap.postTranslate(dx, dy);
            } else if (mode == 1)
                setViewMatrix(viewWidth, viewHeight);
            else if (mode == 3)
                matrixBitmap.postRotate(-90F, centers.x, centers.y);
            else if (mode == 2)
                matrixBitmap.postRotate(90F, centers.x, centers.y);
            else if (mode == 4)
                matrixBitmap.postScale(-1, 1, centers.x, centers.y);
            else if (mode == 5)
                matrixBitmap.postScale(1, -1, centers.x, centers.y);

            postInvalidate();
        }

        /**
         * Fits the whole source into the view and centres it on a new Matrix, storing the fit
         * scale in minScale; a zero size is ignored. The same example sizes give scale 0.54 and
         * offsets 0 and 555.
         */
        private void setViewMatrix(int fView_Width,int fView_Height) {

            if (fView_Width <= 0 || fView_Height <= 0)
                return;

            float fMinScale;
            float fViewWidth=fView_Width;
            float fViewHeight=fView_Height;
            float imageWidth = mSourceBitmap.getWidth();
            float imageHeight = mSourceBitmap.getHeight();

            fMinScale = Math
                    .min(fViewWidth / imageWidth, fViewHeight / imageHeight);


            minScale = fMinScale;
            matrixBitmap = new Matrix();
            matrixBitmap.reset();

            matrixBitmap.postScale(fMinScale, fMinScale);

            matrixBitmap.postTranslate((fViewWidth - imageWidth * fMinScale) / 2, (fViewHeight - imageHeight * fMinScale) / 2);
            invalidate();
        }

        /**
         * Fill variant of the fit on the given matrix: max instead of min, so the image covers the
         * view and overflows on one axis. View 1080×1920 and size 2000×1500 give scale 1.28, dx
         * (1080 − 2560)/2 = −740 and dy 0.
         */
        void setMatrixCenterEx(Matrix m, float width, float height) {
            m.reset();
            float scale = Math.max((float) viewWidth / width, (float) viewHeight / height);
            float dx = offsetX + (viewWidth - width * scale) / 2;
            float dy = offsetY + (viewHeight - height * scale) / 2;

            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
        }

        /**
         * Maps the bitmap centre to view coordinates and returns the shared centerOriginal point,
         * which the next call overwrites.
         */
        PointF getCenterOfImage() {
            if (centerOriginal == null) centerOriginal = new PointF();
            if (f == null) f = new float[2];

            f[1] = bitmapHeight / 2f;
            f[0] = bitmapWidth / 2f;

            matrixBitmap.mapPoints(f);
            centerOriginal.set(f[0], f[1]);
            return centerOriginal;
        }

        /**
         * Handles taps for acne and landmark modes and snaps the image back into place after a
         * gesture. Every event goes to the scale detector first, and nothing happens until
         * inverseMatrix exists.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (inverseMatrix == null) return true;

            mScaleDetector.onTouchEvent(ev);
            final int action = ev.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    landmarkMoved = false;
                    final float x = ev.getX();
                    final float y = ev.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;

                    // Save the ID of this pointer
                    mActivePointerId = ev.getPointerId(0);
                    if(!mBeautyMode.equals(BEAUTY_MODE.ACNE) && !mBeautyMode.equals(BEAUTY_MODE.LANDMARK)){
                        return true;
                    }
                    // acne and landmark modes go on to the release handling below
                }
                case MotionEvent.ACTION_UP: {
                    checkBoundries();
                    // manual acne: a released tap heals the touched spot
                    if (action == MotionEvent.ACTION_UP && mBeautyMode.equals(BEAUTY_MODE.ACNE) && isManual) {
                        float[] point = {ev.getX(), ev.getY()};
                        // The matrix may have changed since the last tap, so the inverse is
                        // recomputed before mapping the tap to bitmap pixels.
                        matrixBitmap.invert(inverseMatrix);
                        inverseMatrix.mapPoints(point);
                        // The tap becomes at most one circle, which spotHeal turns into a patch;
                        // the circle is dropped right after.
                        obtainTouchedCircle((int) point[0], (int) point[1], (int) ev.getX(), (int) ev.getY());
                        spotHeal();
                        mCircles.clear();
                        drawManualAcne();
                        applyFilter();
                        invalidate();
                    }

                    mActivePointerId = 1;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = 1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (ev.getPointerCount() < 2) {
                        checkBoundries();
                        mActivePointerId = 1;
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Works out the translation that puts the image back in place and animates it. On an axis
         * where the image is larger than the view, gaps at either edge are closed: an image 1200
         * wide with left 50 moves −50. Where it is smaller it is centred: view 1000 and image 800
         * wide at left −50 moves (1000 − 800)/2 + 50 = 150.
         */
        private void checkBoundries() {
            float scaleX = 0, scaleY = 0;

            bitmapRect.set(0, 0, mSourceBitmap.getWidth(), mSourceBitmap.getHeight());

            viewRect.set(0, 0, viewWidth, viewHeight);
            matrixBitmap.mapRect(bitmapRect);

            if (viewWidth < bitmapRect.width()) {
                if (bitmapRect.left > viewRect.left)
                    scaleX = viewRect.left - bitmapRect.left;
                if (bitmapRect.right < viewRect.right) {
                    scaleX = viewRect.right - bitmapRect.right;
                }
            } else scaleX = (viewWidth - bitmapRect.width()) / 2 - bitmapRect.left;

            if (viewHeight < bitmapRect.height()) {
                if (bitmapRect.top > viewRect.top)
                    scaleY = viewRect.top - bitmapRect.top;
                if (bitmapRect.bottom < viewRect.bottom) {
                    scaleY = viewRect.bottom - bitmapRect.bottom;
                }
            } else scaleY = (viewHeight - bitmapRect.height()) / 2 - bitmapRect.top;

            startAnimator(scaleX, scaleY);
        }

        /**
         * Scale magnitude from the X scale and Y skew entries, sqrt(a² + c²), so it also holds
         * after rotation: a 90° turn at 0.5 gives a 0 and c 0.5, still 0.5. A zero result falls
         * back to 1.
         */
        float getScale() {
            matrixBitmap.getValues(values);
            float scale = (float) Math.sqrt(
                    values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] +
                            values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
            if (scale <= 0f) scale = 1.0f;
            return scale;
        }

        /**
         * Moves the image by (dx, dy) in animationLimit equal steps, one every frameDuration ms,
         * replacing any running animation. The counter is bumped before each step and the 20th
         * step still translates, so all 20 steps are applied: dx 150 becomes 7.5 px per frame over
         * about 300 ms.
         */
        public void startAnimator(final float dx, final float dy) {
            animationCount = 0;
            animate = true;
            if (animator != null)
                removeCallbacks(animator);
            animator = new Runnable() {
                @Override
                public void run() {
                    boolean bContinue = ++animationCount < animationLimit;
                    matrixBitmap.postTranslate(dx / animationLimit, dy / animationLimit);
                    if (!bContinue)
                        animate = false;
                    if (bContinue) {
                        postDelayed(this, frameDuration);
                    }
                    postInvalidate();
                }
            };
            post(animator);
        }

        /**
         * Builds both cheek paths and bitmaps for a blush style. Blur is a twelfth of the face
         * width (360 → 30), or 50 without a face. Styles 3 and 4 use every cheek landmark, style 2
         * drops the first, style 1 the first and last; the path is then scaled about a
         * style-specific anchor, e.g. style 1 shrinks to 0.65 × 0.5 around the midpoint of points
         * 0 and 2 at point 0's height. Style 4 needs at least 4 landmarks, the others 5.
         */
        public void initBlush(int type) {

            int blurDegree;
            if (face != null) {
                blurDegree = face.getFaceRect().width() / 12;
            } else {
                blurDegree = 50;
            }

            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0
                    || rightSlimLandmarks == null || rightSlimLandmarks.size() == 0)
                return;


            List<Landmark> leftVertList = new ArrayList<Landmark>();
            leftVertList.addAll(leftSlimLandmarks);
            List<Landmark> rightVertList = new ArrayList<Landmark>();
            rightVertList.addAll(rightSlimLandmarks);

            if (leftVertList.size() == 0 && face != null && face.getLeftSlimLandmarks().size() != 0) {
                leftVertList.addAll(face.getLeftSlimLandmarks());
            }
            if (leftVertList.size() == 0) {
                leftBlushPath = new Path();
            } else if (type == 3 || type == 4) {
                leftBlushPath = BeautyEditorHelper.drawPath(leftVertList);
            } else if (type == 2) {
                leftVertList.remove(0);
                leftBlushPath = BeautyEditorHelper.drawPath(leftVertList);
            } else if (type == 1) {
                leftVertList.remove(0);
                leftVertList.remove(leftVertList.size() - 1);
                leftBlushPath = BeautyEditorHelper.drawPath(leftVertList);
            }
            // Bounds come from the path with the blur value passed along, then the path is moved
            // into the bitmap's local coordinates.
            leftBlushRect = BeautyEditorHelper.computeBoundsWithRadius(leftBlushPath, savedSessionBitmap, blurDegree);
            leftBlushPath.offset(-leftBlushRect.left, -leftBlushRect.top);


            if (leftBlushBitmap != null)
                leftBlushBitmap.recycle();

            leftBlushBitmap = Bitmap.createBitmap(leftBlushRect.width(), leftBlushRect.height(), Bitmap.Config.ARGB_8888);
            if (leftBlushBitmap == null || leftBlushBitmap.isRecycled())
                return;

            leftBlushCanvas = new Canvas(leftBlushBitmap);

            blushPaint = new Paint();
            blushPaint.setMaskFilter(new BlurMaskFilter(blurDegree, BlurMaskFilter.Blur.NORMAL));

            Matrix blushMatrix = new Matrix();

            if (leftVertList.size() != 0) {
                if (type == 4) {
                    blushMatrix.setScale(0.45f, 0.65f, leftVertList.get(1).getPosition().x +
                            (leftVertList.get(3).getPosition().x - leftVertList.get(1).getPosition().x) / 8f - leftBlushRect.left,
                            leftVertList.get(3).getPosition().y +
                                    (leftVertList.get(1).getPosition().y - leftVertList.get(3).getPosition().y) / 4f - leftBlushRect.top);
                } else if (type == 2) {
                    blushMatrix.setScale(0.45f, 0.55f, leftVertList.get(1).getPosition().x +
                            (leftVertList.get(3).getPosition().x - leftVertList.get(1).getPosition().x) / 4f - leftBlushRect.left,
                            leftVertList.get(3).getPosition().y +
                                    (leftVertList.get(1).getPosition().y - leftVertList.get(3).getPosition().y) / 2f - leftBlushRect.top);
                } else if (type == 1) {
                    blushMatrix.setScale(0.65f, 0.5f, leftVertList.get(0).getPosition().x +
                            (leftVertList.get(2).getPosition().x - leftVertList.get(0).getPosition().x) / 2f - leftBlushRect.left,
                            leftVertList.get(0).getPosition().y - leftBlushRect.top);
                } else if (type == 3) {
                    blushMatrix.setScale(0.45f, 0.55f, leftVertList.get(1).getPosition().x +
                            (leftVertList.get(4).getPosition().x - leftVertList.get(1).getPosition().x) / 3f - leftBlushRect.left,
                            leftVertList.get(1).getPosition().y - leftBlushRect.top);
                }
            }

            leftBlushPath.transform(blushMatrix);


            blushDrawPaint = new Paint();

            leftBlushPix = new int[leftBlushRect.width() * leftBlushRect.height()];

            // The right cheek mirrors the left: the same removals, and anchors measured in the
            // opposite direction between the same landmark indexes.
            if (rightVertList.size() == 0 && face != null && face.getRightSlimLandmarks().size() != 0) {
                rightVertList.addAll(face.getRightSlimLandmarks());
            }
            if (rightVertList.size() == 0) {
                rightBlushPath = new Path();
            } else if (type == 3 || type == 4) {
                rightBlushPath = BeautyEditorHelper.drawPath(rightVertList);
            } else if (type == 2) {
                rightVertList.remove(0);
                rightBlushPath = BeautyEditorHelper.drawPath(rightVertList);
            } else if (type == 1) {
                rightVertList.remove(0);
                rightVertList.remove(rightVertList.size() - 1);
                rightBlushPath = BeautyEditorHelper.drawPath(rightVertList);
            }

            rightBlushRect = BeautyEditorHelper.computeBoundsWithRadius(rightBlushPath, savedSessionBitmap, blurDegree);
            rightBlushPath.offset(-rightBlushRect.left, -rightBlushRect.top);


            rightBlushBitmap = Bitmap.createBitmap(rightBlushRect.width(), rightBlushRect.height(), Bitmap.Config.ARGB_8888);
            if (rightBlushBitmap == null || rightBlushBitmap.isRecycled())
                return;

            rightBlushCanvas = new Canvas(rightBlushBitmap);


            Matrix blushMatrix2 = new Matrix();

            if (rightVertList.size() != 0) {
                if (type == 4) {
                    blushMatrix2.setScale(0.45f, 0.65f, rightVertList.get(1).getPosition().x -
                            (rightVertList.get(1).getPosition().x - rightVertList.get(3).getPosition().x) / 8f - rightBlushRect.left,
                            rightVertList.get(3).getPosition().y +
                                    (rightVertList.get(1).getPosition().y - rightVertList.get(3).getPosition().y) / 4f - rightBlushRect.top);
                } else if (type == 2) {
                    blushMatrix2.setScale(0.45f, 0.55f, rightVertList.get(1).getPosition().x -
                            (rightVertList.get(1).getPosition().x - rightVertList.get(3).getPosition().x) / 4f - rightBlushRect.left,
                            rightVertList.get(3).getPosition().y +
                                    (rightVertList.get(1).getPosition().y - rightVertList.get(3).getPosition().y) / 2f - rightBlushRect.top);
                } else if (type == 1) {
                    blushMatrix2.setScale(0.65f, 0.5f, rightVertList.get(0).getPosition().x -
                            (rightVertList.get(0).getPosition().x - rightVertList.get(2).getPosition().x) / 2f - rightBlushRect.left,
                            rightVertList.get(0).getPosition().y - rightBlushRect.top);
                } else if (type == 3) {
                    blushMatrix2.setScale(0.45f, 0.55f, rightVertList.get(1).getPosition().x -
                            (rightVertList.get(1).getPosition().x - rightVertList.get(4).getPosition().x) / 3f - rightBlushRect.left,
                            rightVertList.get(1).getPosition().y - rightBlushRect.top);
                }
            }


            rightBlushPath.transform(blushMatrix2);

            rightBlushPix = new int[rightBlushRect.width() * rightBlushRect.height()];
            // Set only after both sides' bitmaps were created.
            isBlushInit = true;
        }

        /**
         * Prepares foundation for the face rectangle: a face-sized bitmap and canvas, a blur of a
         * sixth of the face width (360 → 60), eye and mouth outlines moved into face-rectangle
         * coordinates, and four corner triangles. isBaseInit is set only when all landmark groups
         * exist; without them the method returns early.
         */
        public void initBase(){
            if (baseBitmap != null)
                baseBitmap.recycle();

            if (faceRect == null || faceRect.width() == 0 || faceRect.height() == 0 || (faceRect.width() * faceRect.height() <= 0))
                return;

            baseBitmap = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.ARGB_8888);
            if (baseBitmap == null || baseBitmap.isRecycled())
                return;

            baseCanvas = new Canvas(baseBitmap);

            basePath = new Path();
            basePath.moveTo(faceRect.width() * (0f), faceRect.height() * (0f));
            basePath.lineTo(faceRect.width() * (1f), faceRect.height() * (0f));
            basePath.lineTo(faceRect.width() * (1f), faceRect.height() * (1f));
            basePath.lineTo(faceRect.width() * (0f), faceRect.height() * (1f));
            basePath.lineTo(faceRect.width() * (0f), faceRect.height() * (0f));
            basePath.close();

            basePaint = new Paint();
            basePaint.setMaskFilter(new BlurMaskFilter(faceRect.width() / 6, BlurMaskFilter.Blur.NORMAL));

            if (basePix == null)
                basePix = new int[faceRect.width() * faceRect.height()];

            baseDrawPaint = new Paint();

            if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0)
                return;

            baseEyePathLeft = BeautyEditorHelper.drawPath(leftEyeLandmarks);

            if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0)
                return;

            baseEyePathRight = BeautyEditorHelper.drawPath(rightEyeLandmarks);

            if (outMouthLandmarks == null || outMouthLandmarks.size() == 0)
                return;

            baseMouthPath = BeautyEditorHelper.drawPath(outMouthLandmarks);


            // Corner triangles: top-left spans a third of the width and half the height, top-right
            // starts at 0.66 of the width, bottom-right and bottom-left reach half the width and
            // half the height; BaseTask paints them in blurred white.
            border = new Path();
            border.moveTo(0, 0);
            border.lineTo(faceRect.width() / 3, 0);
            border.lineTo(0, faceRect.height() / 2);
            border.lineTo(0, 0);
            border.close();

            border1 = new Path();
            border1.moveTo(faceRect.width() * (0.66f), 0);
            border1.lineTo(faceRect.width(), 0);
            border1.lineTo(faceRect.width(), faceRect.height() / 2);
            border1.lineTo(faceRect.width() * 0.66f, 0);
            border1.close();

            border2 = new Path();
            border2.moveTo(faceRect.width(), faceRect.height());
            border2.lineTo(faceRect.width() / 2, faceRect.height());
            border2.lineTo(faceRect.width(), faceRect.height() / 2);
            border2.lineTo(faceRect.width(), faceRect.height());
            border2.close();

            border3 = new Path();
            border3.moveTo(0, faceRect.height());
            border3.lineTo(faceRect.width() / 2, faceRect.height());
            border3.lineTo(0, faceRect.height() / 2);
            border3.lineTo(0, faceRect.height());
            border3.close();


            baseEyePathLeft.offset(-faceRect.left, -faceRect.top);
            baseEyePathRight.offset(-faceRect.left, -faceRect.top);
            baseMouthPath.offset(-faceRect.left, -faceRect.top);


            isBaseInit = true;
        }

    /**
     * Landmark position with a tangent (dx, dy) used as the handle length when joining lip and
     * teeth landmarks with cubic segments.
     */
    class PointLip {
      float x, y;
            float dx;
            float dy;

      @Override public String toString() {
        return x + ", " + y;
      }
    }

    /**
     * Builds the eye-colour layers. While isFirstTime is set, the native code is asked for a pupil
     * point inside each eye rectangle and eyeRadius becomes 1.5× the left eye height (20 → 30);
     * later calls keep both. Each mask rectangle is the union of the eye rectangle and the pupil
     * square of side eyeRadius, the lens images are scaled to that square, and per-eye bitmaps of
     * the mask size are allocated.
     */
    public void initEyeColor() {
      if (leftEyeLandmarks == null || leftEyeLandmarks.size() == 0) return;
      if (rightEyeLandmarks == null || rightEyeLandmarks.size() == 0) return;

      leftEyePath = BeautyEditorHelper.drawPath(leftEyeLandmarks);
      rightEyePath = BeautyEditorHelper.drawPath(rightEyeLandmarks);
      leftRectColor = BeautyEditorHelper.computeBounds(leftEyePath, savedSessionBitmap);
      rightRectColor = BeautyEditorHelper.computeBounds(rightEyePath, savedSessionBitmap);

      if (MainEditingActivity.this.mBeautyView.isFirstTime) {
        MainEditingActivity.this.mBeautyView.isFirstTime = false;
        int[] ap = BeautyJNI.getEyeBallPoint(savedSessionBitmap, leftRectColor.left, leftRectColor.top,
            leftRectColor.width(), leftRectColor.height());
        pupilLeft = new android.graphics.Point(leftRectColor.left + ap[0], leftRectColor.top + ap[1]);

        int[] bp = BeautyJNI.getEyeBallPoint(savedSessionBitmap, rightRectColor.left, rightRectColor.top,
            rightRectColor.width(), rightRectColor.height());
        pupilRight = new android.graphics.Point(rightRectColor.left + bp[0], rightRectColor.top + bp[1]);
        eyeRadius = (int) (leftRectColor.height() * 1.5f);
      }

      if (pupilLeft == null && leftRectColor != null) {
        pupilLeft = new android.graphics.Point(leftRectColor.centerX(), leftRectColor.centerY());
      }
      // Example: eye rectangle 100..160 × 200..220, pupil (130, 210) and radius 30 give the square
      // 115..145 × 195..225 and the mask 100..160 × 195..225.
      leftMaskRect = new Rect();
      leftMaskRect.left =
          leftRectColor.left > pupilLeft.x - eyeRadius / 2 ? pupilLeft.x - eyeRadius / 2
              : leftRectColor.left;
      leftMaskRect.top =
          leftRectColor.top > pupilLeft.y - eyeRadius / 2 ? pupilLeft.y - eyeRadius / 2
              : leftRectColor.top;
      leftMaskRect.right =
          leftRectColor.right > pupilLeft.x + eyeRadius / 2 ? leftRectColor.right
              : pupilLeft.x + eyeRadius / 2;
      leftMaskRect.bottom =
          leftRectColor.bottom > pupilLeft.y + eyeRadius / 2 ? leftRectColor.bottom
              : pupilLeft.y + eyeRadius / 2;

      if (pupilRight == null && rightRectColor != null) {
        pupilRight = new android.graphics.Point(rightRectColor.centerX(), rightRectColor.centerY());
      }
      rightMaskRect = new Rect();
      rightMaskRect.left =
          rightRectColor.left > pupilRight.x - eyeRadius / 2 ? pupilRight.x - eyeRadius / 2
              : rightRectColor.left;
      rightMaskRect.top =
          rightRectColor.top > pupilRight.y - eyeRadius / 2 ? pupilRight.y - eyeRadius / 2
              : rightRectColor.top;
      rightMaskRect.right =
          rightRectColor.right > pupilRight.x + eyeRadius / 2 ? rightRectColor.right
              : pupilRight.x + eyeRadius / 2;
      rightMaskRect.bottom =
          rightRectColor.bottom > pupilRight.y + eyeRadius / 2 ? rightRectColor.bottom
              : pupilRight.y + eyeRadius / 2;

      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inMutable = true;
      if (eyeContactMask != null && !eyeContactMask.isRecycled()) eyeContactMask.recycle();
      eyeContactMask = BitmapFactory.decodeResource(MainEditingActivity.this.context.getResources(),
          R.drawable.ic_lens_mask, opt);
      eyeContactMask = Bitmap.createScaledBitmap(eyeContactMask, eyeRadius, eyeRadius, false);
      // The mask pixels are cached so EyeColorTask can recolour them each run and write them back.
      eyeContactMaskPix = new int[eyeContactMask.getWidth() * eyeContactMask.getHeight()];
      eyeContactMask.getPixels(eyeContactMaskPix, 0, eyeContactMask.getWidth(), 0, 0,
          eyeContactMask.getWidth(), eyeContactMask.getHeight());

      if (eyeContact != null && !eyeContactMask.isRecycled()) eyeContact.recycle();
      eyeContact = BitmapFactory.decodeResource(MainEditingActivity.this.context.getResources(),
          R.drawable.ic_beauty_lens, opt);
      eyeContact = Bitmap.createScaledBitmap(eyeContact, eyeRadius, eyeRadius, false);

      if (eyeColorBitmapLeft != null && !eyeColorBitmapLeft.isRecycled()) eyeColorBitmapLeft.recycle();
      eyeColorBitmapLeft = Bitmap.createBitmap(leftMaskRect.width(), leftMaskRect.height(),
          Bitmap.Config.ARGB_8888);

      if (eyeColorBitmapRight != null && !eyeColorBitmapRight.isRecycled()) eyeColorBitmapRight.recycle();
      eyeColorBitmapRight = Bitmap.createBitmap(rightMaskRect.width(), rightMaskRect.height(),
          Bitmap.Config.ARGB_8888);

      isEyeColorInit = true;
    }

    /**
     * Prepares lip colouring: outer and inner mouth paths, a smooth curve through the outer
     * landmarks added to the outer path, a lip rectangle from its bounds with 5 passed as radius,
     * both paths moved into that rectangle, a blurred fill paint for the lips and a blurred CLEAR
     * paint that cuts out the mouth opening, the committed pixels under the lips for blending, and
     * a mask bitmap.
     */
    public void initLip() {
      if (outMouthLandmarks == null || outMouthLandmarks.size() == 0) return;

      outLipPath = BeautyEditorHelper.drawPath(outMouthLandmarks);
      if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) return;
      inLipPath = BeautyEditorHelper.drawPath(inMouthLandmarks);


      // each landmark keeps its tangent for the cubic segments below
      PointLip[] points = new PointLip[outMouthLandmarks.size()];
      // Interior tangents are a third of the gap between neighbours; the ends use the one-sided
      // difference. Points (0,0), (30,6), (60,0) give the middle point dx 20, dy 0. At least two
      // landmarks are needed since index 1 is read.
      for (int i = 0; i < outMouthLandmarks.size(); i++) {
        if (i >= 0) {
          PointLip p = new PointLip();
          points[i] = p;
          p.x = outMouthLandmarks.get(i).getPosition().x;
          p.y = outMouthLandmarks.get(i).getPosition().y;
          if (i == 0) {
            PointLip np = new PointLip();
            np.x = outMouthLandmarks.get(i + 1).getPosition().x;
            np.y = outMouthLandmarks.get(i + 1).getPosition().y;
            p.dx = (np.x - p.x) / 3.0f;
            p.dy = (np.y - p.y) / 3.0f;
          } else if (i == outMouthLandmarks.size() - 1) {
            PointLip pp = new PointLip();
            pp.x = outMouthLandmarks.get(i - 1).getPosition().x;
            pp.y = outMouthLandmarks.get(i - 1).getPosition().y;
            p.dx = (p.x - pp.x) / 3.0f;
            p.dy = (p.y - pp.y) / 3.0f;
          } else {
            PointLip np = new PointLip();
            PointLip pp = new PointLip();
            np.x = outMouthLandmarks.get(i + 1).getPosition().x;
            np.y = outMouthLandmarks.get(i + 1).getPosition().y;
            pp.x = outMouthLandmarks.get(i - 1).getPosition().x;
            pp.y = outMouthLandmarks.get(i - 1).getPosition().y;
            p.dx = (np.x - pp.x) / 3.0f;
            p.dy = (np.y - pp.y) / 3.0f;
          }
        }
      }

      // Join consecutive landmarks with cubic segments
      boolean first = true;
      for (int i = 0; i < outMouthLandmarks.size(); i++) {
        PointLip p1 = points[i];
        p1.x = outMouthLandmarks.get(i).getPosition().x;
        p1.y = outMouthLandmarks.get(i).getPosition().y;
        if (first) {
          first = false;
          outLipPath.moveTo(p1.x, p1.y);
        } else {
          PointLip p2 = points[i - 1];
          p2.x = outMouthLandmarks.get(i - 1).getPosition().x;
          p2.y = outMouthLandmarks.get(i - 1).getPosition().y;
          // Each segment leaves the previous point one tangent ahead of it and reaches the current
          // point from one tangent behind it.
          outLipPath.cubicTo(p2.x + p2.dx, p2.y + p2.dy, p1.x - p1.dx, p1.y - p1.dy, p1.x, p1.y);
        }
      }


      // Bounds are taken after the curve is added so the rectangle covers it.
      lipRect = BeautyEditorHelper.computeBoundsWithRadius(outLipPath, savedSessionBitmap, 5);
      outLipPath.offset(-lipRect.left, -lipRect.top);
      inLipPath.offset(-lipRect.left, -lipRect.top);


      outerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      outerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      outerLipPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

      innerLipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      innerLipPaint.setColor(Color.TRANSPARENT);
      innerLipPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      innerLipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      innerLipPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

      // An empty rectangle stops here with isLipInit still false, so the next lip action runs
      // setup again.
      if (lipRect.width() * lipRect.height() > 0) {
        lipPixels = new int[lipRect.width() * lipRect.height()];
        savedSessionBitmap.getPixels(lipPixels, 0, lipRect.width(), lipRect.left, lipRect.top,
            lipRect.width(), lipRect.height());
      } else return;

      if (lipMaskBitmap != null && !lipMaskBitmap.isRecycled()) lipMaskBitmap.recycle();
      lipMaskBitmap = Bitmap.createBitmap(lipRect.width(), lipRect.height(),
          Bitmap.Config.ARGB_8888);
      if (lipMaskBitmap != null && !lipMaskBitmap.isRecycled()) {
        lipCanvas = new Canvas(lipMaskBitmap);
        lipDrawPaint = new Paint();
        isLipInit = true;
      }
    }

    /**
     * Prepares teeth whitening: a smooth curve through the inner mouth landmarks, a rectangle from
     * its bounds with 2 passed as radius, a blurred white fill of the mouth drawn into
     * teethBitmap, and colorBlendTeeth mixing the committed pixels under it into that fill.
     * TeethTask then only draws teethBitmap at the chosen alpha.
     */
    public void initTeeth() {
      if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) return;

      Path tPath = BeautyEditorHelper.drawPath(inMouthLandmarks);

      // each landmark keeps its tangent for the cubic segments below
      PointLip[] points = new PointLip[inMouthLandmarks.size()];
      for (int i = 0; i < inMouthLandmarks.size(); i++) {
        if (i >= 0) {
          PointLip p = new PointLip();
          points[i] = p;
          p.x = inMouthLandmarks.get(i).getPosition().x;
          p.y = inMouthLandmarks.get(i).getPosition().y;
          if (i == 0) {
            PointLip np = new PointLip();
            np.x = inMouthLandmarks.get(i + 1).getPosition().x;
            np.y = inMouthLandmarks.get(i + 1).getPosition().y;
            p.dx = (np.x - p.x) / 3.0f;
            p.dy = (np.y - p.y) / 3.0f;
          } else if (i == inMouthLandmarks.size() - 1) {
            PointLip pp = new PointLip();
            pp.x = inMouthLandmarks.get(i - 1).getPosition().x;
            pp.y = inMouthLandmarks.get(i - 1).getPosition().y;
            p.dx = (p.x - pp.x) / 3.0f;
            p.dy = (p.y - pp.y) / 3.0f;
          } else {
            PointLip np = new PointLip();
            PointLip pp = new PointLip();
            np.x = inMouthLandmarks.get(i + 1).getPosition().x;
            np.y = inMouthLandmarks.get(i + 1).getPosition().y;
            pp.x = inMouthLandmarks.get(i - 1).getPosition().x;
            pp.y = inMouthLandmarks.get(i - 1).getPosition().y;
            p.dx = (np.x - pp.x) / 3.0f;
            p.dy = (np.y - pp.y) / 3.0f;
          }
        }
      }

      // Join consecutive landmarks with cubic segments
      boolean first = true;
      for (int i = 0; i < inMouthLandmarks.size(); i++) {
        PointLip p1 = points[i];
        p1.x = inMouthLandmarks.get(i).getPosition().x;
        p1.y = inMouthLandmarks.get(i).getPosition().y;
        if (first) {
          first = false;
          tPath.moveTo(p1.x, p1.y);
        } else {
          PointLip p2 = points[i - 1];
          p2.x = inMouthLandmarks.get(i - 1).getPosition().x;
          p2.y = inMouthLandmarks.get(i - 1).getPosition().y;
          tPath.cubicTo(p2.x + p2.dx, p2.y + p2.dy, p1.x - p1.dx, p1.y - p1.dy, p1.x, p1.y);
        }
      }


      teethRect = BeautyEditorHelper.computeBoundsWithRadius(tPath, savedSessionBitmap, 2);
      tPath.offset(-teethRect.left, -teethRect.top);


      Paint tPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      tPaint.setColor(Color.WHITE);
      tPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      tPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

      int[] lipSourcePixels;
      if (teethRect.width() * teethRect.height() > 0) {
        lipSourcePixels = new int[teethRect.width() * teethRect.height()];
        savedSessionBitmap.getPixels(lipSourcePixels, 0, teethRect.width(), teethRect.left,
            teethRect.top, teethRect.width(), teethRect.height());
      } else return;

      if (teethBitmap != null && !teethBitmap.isRecycled()) teethBitmap.recycle();
      teethBitmap = Bitmap.createBitmap(teethRect.width(), teethRect.height(),
          Bitmap.Config.ARGB_8888);
      if (teethBitmap != null && !teethBitmap.isRecycled()) {
        new Canvas(teethBitmap).drawPath(tPath, tPaint);
        teethDrawPaint = new Paint();
      } else return;

      int[] lipDrawPixels = new int[teethRect.width() * teethRect.height()];
      teethBitmap.getPixels(lipDrawPixels, 0, teethRect.width(), 0, 0, teethRect.width(),
          teethRect.height());
      // lipSourcePixels are the committed pixels under the mouth and lipDrawPixels the white fill;
      // the blended result replaces the fill.
      BeautyEditorHelper.colorBlendTeeth(lipSourcePixels, lipDrawPixels);
      teethBitmap.setPixels(lipDrawPixels, 0, teethRect.width(), 0, 0, teethRect.width(),
          teethRect.height());
      isTeethInit = true;
    }

        /**
         * Prepares eye brightening with paths around extended eye landmarks, moved into their
         * rectangles. The flag is set before the checks, so with missing landmarks the paths are
         * not rebuilt here; the right eye is prepared only together with the left.
         */
        public void initBrightenEyes() {
            isBrightenInit = true;
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mPaintPath.setColor(Color.WHITE);
            mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPath.setAntiAlias(true);
            if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0) {
                leftEyePath = BeautyEditorHelper.drawPath(Landmark.generateExtendedLandmarks(leftEyeLandmarks, 2, 20, false));
                leftRectBright = BeautyEditorHelper.computeBoundsWithRadius(leftEyePath, savedSessionBitmap, 5);
                leftEyePath.offset(-leftRectBright.left, -leftRectBright.top);
                if (rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {
                    rightEyePath = BeautyEditorHelper.drawPath(Landmark.generateExtendedLandmarks(rightEyeLandmarks, 2, 20, false));
                    rightRectBright = BeautyEditorHelper.computeBoundsWithRadius(rightEyePath, savedSessionBitmap, 5);
                    rightEyePath.offset(-rightRectBright.left, -rightRectBright.top);
                }
            }
        }

        /**
         * Eye rectangles for enlarging come from the eye and nose landmarks against the source
         * size; EnlargeEyeTask skips an empty one.
         */
        public void initEnlargeEyes() {
            leftRectEnlarge = BeautyEditorHelper.getEyeRectanglePositions(leftEyeLandmarks, noseLandmarks, mSourceBitmap);
            rightRectEnlarge = BeautyEditorHelper.getEyeRectanglePositions(rightEyeLandmarks, noseLandmarks, mSourceBitmap);
            isEnlargeInit = true;
        }

        /**
         * Builds a feathered mask under each eye filled with the average colour of that area in
         * the committed image; the masks are made only when both eyes have landmarks, and the
         * paths are then moved into their rectangles' local coordinates for DarkCircleTask.
         */
        public void initRemoveDarkCircles() {
            isDarkCircleInit = true;
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0) {
                leftEyeBagPath = BeautyEditorHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(leftEyeLandmarks, 2, 20));
                leftRectBag = BeautyEditorHelper.computeBounds(leftEyeBagPath, savedSessionBitmap);
                if (rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {
                    rightEyeBagPath = BeautyEditorHelper.drawPathForDarkCircle(Landmark.generateExtendedLandmarksForDarkPath(rightEyeLandmarks, 2, 20));
                    rightRectBag = BeautyEditorHelper.computeBounds(rightEyeBagPath, savedSessionBitmap);
                    mPaintPath.setColor(BeautyEditorHelper.getAverageColor(savedSessionBitmap, leftRectBag));
                    leftEyeBag = Bitmap.createBitmap(leftRectBag.width(), leftRectBag.height(), Bitmap.Config.ARGB_8888);
                    BeautyEditorHelper.featherBitmap(tmpCanvas, leftEyeBagPath, leftRectBag, savedSessionBitmap, leftEyeBag, mPaintPath);
                    mPaintPath.setColor(BeautyEditorHelper.getAverageColor(savedSessionBitmap, rightRectBag));
                    rightEyeBag = Bitmap.createBitmap(rightRectBag.width(), rightRectBag.height(), Bitmap.Config.ARGB_8888);
                    BeautyEditorHelper.featherBitmap(tmpCanvas, rightEyeBagPath, rightRectBag, savedSessionBitmap, rightEyeBag, mPaintPath);
                    leftEyeBagPath.offset(-leftRectBag.left, -leftRectBag.top);
                    rightEyeBagPath.offset(-rightRectBag.left, -rightRectBag.top);
                }
            }
        }

        /**
         * Creates the warp filter with its in lines, the outline before slimming, and its out
         * lines, the outline after; getSlimOutPoints fills the out lines that move.
         */
        public void initSlimFace() {
            isSlimFaceInit = true;
            fwf = new FieldWarpFilter();
            createInPoints(fwf);
            createOutPoints(fwf);
        }

        /**
         * Sets up manual acne: the magnifier half-size is a sixth of the screen width, so 1080
         * gives 180 and 360-pixel boxes in the top corners; then the paints, the heal and circle
         * collections, and the inverse matrix that enables touch handling.
         */
        public void initManualAcne() {
            isManuelAcneInit = true;


            if (measuredWidth != 0) {
                magnifyArea = measuredWidth / 6;
            } else {
                magnifyArea = mSourceBitmap.getWidth() / 6;
            }
            leftDrawRect = new Rect(0, 0, 2 * magnifyArea, 2 * magnifyArea);
            rightDrawRect = new Rect(measuredWidth - 2 * magnifyArea, 0, measuredWidth, 2 * magnifyArea);
            magnifyRect = new RectF();
            magnifyDstRect = new RectF();

            tmpRect = new Rect();

            mRectPaint = new Paint();
            mRectPaint.setColor(getResources().getColor(R.color.colorAccent));
            mRectPaint.setStrokeWidth(4);
            mRectPaint.setStyle(Paint.Style.STROKE);
            mRectPaint.setAntiAlias(true);

            mCircles = new HashSet<>(1);
            mHeals = new LinkedHashSet<>(1);
            mCirclePointer = new SparseArray<>(1);
            inverseMatrix = new Matrix();
            matrixBitmap.invert(inverseMatrix);

        }

        /**
         * Out lines use the in-line indexes: 0–5 run around the left outline, 6 is the left
         * face-rectangle edge, 7–12 run around the right outline, 13 is the right edge. Slots 1–4,
         * 6, 8–11 and 13 copy their in lines unchanged; 0, 5, 7 and 12, the lines touching each
         * side's point 0, are set by getSlimOutPoints.
         */
        private void createOutPoints(FieldWarpFilter filter) {
            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0 || rightSlimLandmarks == null || rightSlimLandmarks.size() == 0) {
                return;
            }
            FieldWarpFilter.Line[] lines = new FieldWarpFilter.Line[14];
            lines[1] = new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(1).getPosition().y) - faceRect.top,
                    ((int) leftSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(2).getPosition().y) - faceRect.top);
            lines[2] = new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(2).getPosition().y) - faceRect.top,
                    ((int) leftSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(3).getPosition().y) - faceRect.top);
            lines[3] = new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(3).getPosition().y) - faceRect.top,
                    ((int) leftSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(4).getPosition().y) - faceRect.top);
            lines[4] = new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(4).getPosition().y) - faceRect.top,
                    ((int) leftSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(5).getPosition().y) - faceRect.top);
            lines[6] = new FieldWarpFilter.Line(0, 0, 0, faceRect.height());

            lines[8] = new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(1).getPosition().y) - faceRect.top,
                    ((int) rightSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(2).getPosition().y) - faceRect.top);
            lines[9] = new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(2).getPosition().y) - faceRect.top,
                    ((int) rightSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(3).getPosition().y) - faceRect.top);
            lines[10] = new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(3).getPosition().y) - faceRect.top,
                    ((int) rightSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(4).getPosition().y) - faceRect.top);
            lines[11] = new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(4).getPosition().y) - faceRect.top,
                    ((int) rightSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(5).getPosition().y) - faceRect.top);
            lines[13] = new FieldWarpFilter.Line(faceRect.width(), 0, faceRect.width(), faceRect.height());

            filter.setOutLines(lines);
        }

        /**
         * In lines in face-rectangle coordinates: a closed loop of six lines through each side's
         * slim landmarks 0..5 plus the two vertical face-rectangle edges, fourteen lines in all;
         * each side needs at least six landmarks.
         */
        private void createInPoints(FieldWarpFilter filter) {
            if (leftSlimLandmarks == null || leftSlimLandmarks.size() == 0 || rightSlimLandmarks == null || rightSlimLandmarks.size() == 0) {
                return;
            }
            filter.setInLines(new FieldWarpFilter.Line[]{
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(0).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(0).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(1).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(1).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(2).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(2).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(3).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(3).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(4).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(4).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(5).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(5).getPosition().y) - faceRect.top,
                            ((int) leftSlimLandmarks.get(0).getPosition().x) - faceRect.left,
                            ((int) leftSlimLandmarks.get(0).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(0, 0, 0, faceRect.height()),

                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(0).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(0).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(1).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(1).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(2).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(2).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(2).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(3).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(3).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(3).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(4).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(4).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(4).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(5).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(5).getPosition().y) - faceRect.top,
                            ((int) rightSlimLandmarks.get(0).getPosition().x) - faceRect.left,
                            ((int) rightSlimLandmarks.get(0).getPosition().y) - faceRect.top),
                    new FieldWarpFilter.Line(faceRect.width(), 0, faceRect.width(), faceRect.height())
            });
        }

        // Moves the first contour point of each side toward the other by the given level and
        // rebuilds the out lines that touch those points.
        public void getSlimOutPoints(FieldWarpFilter fieldWarpFilter, int slimFaceLevel) {
            float leftX = leftSlimLandmarks.get(0).getPosition().x - faceRect.left;
            float leftY = leftSlimLandmarks.get(0).getPosition().y - faceRect.top;
            float rightX = rightSlimLandmarks.get(0).getPosition().x - faceRect.left;
            float rightY = rightSlimLandmarks.get(0).getPosition().y - faceRect.top;
            // Each point moves toward the other on both axes by slimFaceLevel × 4 / 3000 of the
            // gap, 1/30 at strength 25: points 200 px apart move 6.67 px each. The two branches
            // only choose the sign of the y step.
            if (leftY > rightY) {
                newLeft = new Point((rightX - leftX) / 30.0F * 4.0F * slimFaceLevel / 100.0F + leftX,
                        leftY - (leftY - rightY) / 30.0F * 4.0F * slimFaceLevel / 100.0F);
            } else {
                newLeft = new Point((rightX - leftX) / 30.0F * 4.0F * slimFaceLevel / 100.0F + leftX,
                        (rightY - leftY) / 30.0F * 4.0F * slimFaceLevel / 100.0F + leftY);
            }
            if (leftY > rightY) {
                newRight = new Point(rightX - (rightX - leftX) / 30.0F * 4.0F * slimFaceLevel / 100.0F,
                        (leftY - rightY) / 30.0F * 4.0F * slimFaceLevel / 100.0F + rightY);
            } else {
                newRight = new Point(rightX - (rightX - leftX) / 30.0F * 4.0F * slimFaceLevel / 100.0F,
                        rightY - (rightY - leftY) / 30.0F * 4.0F * slimFaceLevel / 100.0F);
            }
            FieldWarpFilter.Line outLine1 = new FieldWarpFilter.Line((int) newLeft.x, (int) newLeft.y,
                    ((int) leftSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(1).getPosition().y) - faceRect.top);
            FieldWarpFilter.Line outLine6 = new FieldWarpFilter.Line(((int) leftSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                    ((int) leftSlimLandmarks.get(5).getPosition().y) - faceRect.top, (int) newLeft.x, (int) newLeft.y);
            FieldWarpFilter.Line outLine8 = new FieldWarpFilter.Line((int) newRight.x, (int) newRight.y,
                    ((int) rightSlimLandmarks.get(1).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(1).getPosition().y) - faceRect.top);
            FieldWarpFilter.Line outLine13 = new FieldWarpFilter.Line(((int) rightSlimLandmarks.get(5).getPosition().x) - faceRect.left,
                    ((int) rightSlimLandmarks.get(5).getPosition().y) - faceRect.top, (int) newRight.x, (int) newRight.y);
            // Lines are built first if the filter has none yet, then the four moving slots are
            // replaced.
            if (fieldWarpFilter == null) {
                fieldWarpFilter = new FieldWarpFilter();
                createInPoints(fieldWarpFilter);
                createOutPoints(fieldWarpFilter);
            } else if (fieldWarpFilter.getOutLines()[1] == null || fieldWarpFilter.getInLines()[1] == null) {
                createInPoints(fieldWarpFilter);
                createOutPoints(fieldWarpFilter);
            }
            fieldWarpFilter.getOutLines()[0] = outLine1;
            fieldWarpFilter.getOutLines()[5] = outLine6;
            fieldWarpFilter.getOutLines()[7] = outLine8;
            fieldWarpFilter.getOutLines()[12] = outLine13;

        }

        /**
         * Committed per-tool values restored when a tool reopens, the committed filter index,
         * which corner shows the acne magnifier, and the pupil and landmark copies that LANDMARK
         * cancel restores.
         */
        private class BeautyParams {
            public int progressSlim = 0;
            public int progressSmooth = 0;
            public int progressEyeBag = 0;
            public int progressEnlarge = 0;
            public int progressBrighten = 0;
            public int savedFilterIndex = 0;

            public int progressAutoAcne = 0;
            public boolean isDrawedLeft = false;
            public boolean isDrawedRight = false;

            public android.graphics.Point leftEyePupil = new android.graphics.Point();
            public android.graphics.Point rightEyePupil = new android.graphics.Point();

            public List<Landmark> leftEyeLandmarks = new ArrayList<Landmark>();
            public List<Landmark> rightEyeLandmarks = new ArrayList<Landmark>();
            public List<Landmark> outMouthLandmarks = new ArrayList<Landmark>();
            public List<Landmark> inMouthLandmarks = new ArrayList<Landmark>();

            /**
             * Clears strengths, the filter index, the magnifier side and the landmark copies; the
             * pupil points are kept.
             */
            public void reset() {
                progressAutoAcne = 0;
                progressSlim = 0;
                progressSmooth = 0;
                progressEyeBag = 0;
                progressEnlarge = 0;
                progressBrighten = 0;
                savedFilterIndex = 0;

                isDrawedLeft = false;
                isDrawedRight = false;

                leftEyeLandmarks.clear();
                rightEyeLandmarks.clear();
                outMouthLandmarks.clear();
                inMouthLandmarks.clear();
            }
        }

        /**
         * First circle whose centre lies within its radius of the point, in bitmap pixels: centre
         * (100,100), radius 10 and point (106,108) give 36 + 64 = 100 ≤ 100, a hit.
         */
        private CircleArea getTouchedCircle(int xDst, int yDst) {

            Iterator<CircleArea> it = mCircles.iterator();
            while (it.hasNext()) {
                CircleArea circle = it.next();
                if ((circle.centerX - xDst) * (circle.centerX - xDst) + (circle.centerY - yDst) * (circle.centerY - yDst) <= circle.radius * circle.radius) {
                    return circle;
                }
            }

            return null;
        }

        /**
         * Returns the circle under the point or creates one with the current brush radius, the
         * view position for the magnifier and id −2; a new circle replaces the single one held, so
         * the set keeps at most one.
         */
        private CircleArea obtainTouchedCircle(int xDst, int yDst, int pointX, int pointY) {
            CircleArea circle = getTouchedCircle(xDst, yDst);

            if (circle == null) {
                circle = new CircleArea(xDst, yDst, circleRadius, pointX, pointY, Color.WHITE, -2);
                if (mCircles.size() == 1) {
                    mCircles.clear();
                }
                mCircles.add(circle);
            }

            return circle;
        }

        /**
         * Same squared-distance hit test over the landmark handles.
         */
        private CircleArea getTouchedLandmark(int xDst, int yDst) {

            Iterator<CircleArea> it = mLandmarks.iterator();
            while (it.hasNext()) {
                CircleArea mark = it.next();
                if ((mark.centerX - xDst) * (mark.centerX - xDst) + (mark.centerY - yDst) * (mark.centerY - yDst) <= mark.radius * mark.radius) {
                    return mark;
                }
            }

            return null;
        }

        private CircleArea obtainTouchedLandmark(int xDst, int yDst) {
            return getTouchedLandmark(xDst, yDst);
        }

        /**
         * Draws a magnified view of the area around a touch into a corner box. If the touch falls
         * inside the box in use the other corner is chosen, else the last one stays, starting
         * left. The source is a square of side 2 × magnifyArea around the touch in view pixels,
         * mapped to bitmap pixels, shifted back inside the bitmap keeping its size, and drawn from
         * sessionBitmap scaled into the box.
         */
        private void drawMagnifiedRect(Canvas c, int x, int y) {
            if (leftDrawRect.contains(x, y) && parameters.isDrawedLeft == true) {
                parameters.isDrawedLeft = false;
                parameters.isDrawedRight = true;
            } else if (rightDrawRect.contains(x, y) && parameters.isDrawedRight == true) {
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            } else if (parameters.isDrawedLeft) {
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            } else if (parameters.isDrawedRight) {
                parameters.isDrawedLeft = false;
                parameters.isDrawedRight = true;
            } else {
                // default is left
                parameters.isDrawedLeft = true;
                parameters.isDrawedRight = false;
            }

            int left = x >= magnifyArea ? x - magnifyArea : 0;
            int top = y >= magnifyArea ? y - magnifyArea : 0;

            magnifyRect.left = left;
            magnifyRect.top = top;
            magnifyRect.right = left + 2 * magnifyArea;
            magnifyRect.bottom = top + 2 * magnifyArea;

            matrixBitmap.invert(inverseMatrix);
            inverseMatrix.mapRect(magnifyDstRect, magnifyRect);
            // rectF is the same object as magnifyDstRect, so each branch shifts the whole
            // rectangle: left −20 and right 180 become 0..200.
            if (magnifyDstRect.left < 0) {
                magnifyDstRect.right -= magnifyDstRect.left;
                magnifyDstRect.left = 0;
            }
            if (magnifyDstRect.top < 0) {
                rectF = magnifyDstRect;
                rectF.bottom -= magnifyDstRect.top;
                magnifyDstRect.top = 0;
            }
            if (magnifyDstRect.right > mSourceBitmap.getWidth()) {
                rectF = magnifyDstRect;
                rectF.left -= magnifyDstRect.right - mSourceBitmap.getWidth();
                magnifyDstRect.right = mSourceBitmap.getWidth();
            }
            if (magnifyDstRect.bottom > mSourceBitmap.getHeight()) {
                rectF = magnifyDstRect;
                rectF.top -= magnifyDstRect.bottom - mSourceBitmap.getHeight();
                magnifyDstRect.bottom = mSourceBitmap.getHeight();
            }
            magnifyDstRect.round(tmpRect);

            if (parameters.isDrawedLeft) {
                c.drawBitmap(sessionBitmap, tmpRect, leftDrawRect, paintBtm);
            } else {
                c.drawBitmap(sessionBitmap, tmpRect, rightDrawRect, paintBtm);
            }
        }

        /**
         * Turns each pending circle into a healed patch: cuts a 2r square from the acne base, lets
         * the native inpainting fill it and records it with its top-left for the draw methods.
         * Undo is enabled once any patch exists.
         */
        private void spotHeal() {
            if (isFaceDetected) {
                Iterator<CircleArea> it = mCircles.iterator();
                while (it.hasNext()) {
                    CircleArea circle = it.next();
                    int cX = circle.centerX;
                    int cY = circle.centerY;
                    // near the photo's border the spot is healed with the largest circle that fits in the photo
                    circle.radius = Math.min(circle.radius, Math.min(Math.min(cX, cY), Math.min(acneSessionBitmap.getWidth() - cX, acneSessionBitmap.getHeight() - cY)));
                    // Example: a bitmap 1000 wide, a touch at x 20 and radius 34 give radius 20
                    // and a patch from x 0 to 40; a touch on the edge gives 0 and is skipped.
                    if (circle.radius <= 0) continue;

                    Bitmap acneRegionBitmap = Bitmap.createBitmap(acneSessionBitmap, circle.centerX - circle.radius, circle.centerY - circle.radius, 2 * circle.radius, 2 * circle.radius);

                    BeautyJNI.inpaintRegion(acneRegionBitmap, circle.radius, 3);

                    mHeals.add(new BitmapArea(acneRegionBitmap, cX - circle.radius, cY - circle.radius));
                }

                if (mHeals.size() > 0) {
                    mUndo.setImageResource(R.drawable.ic_undo);
                }
            } else {
                Toast toast = Toast.makeText(context, R.string.detectFailed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
            }
        }

        /**
         * Writes filterBitmap as a quality-90 JPEG named by the current time into the temp
         * directory and returns that path whether or not writing succeeded.
         */
        private String saveBitmap() {
            String fileName = Environment.getExternalStorageDirectory().toString() + getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) + ".jpg";
            File temp_file = new File(fileName);
            temp_file.getParentFile().mkdirs();
            try {
                FileOutputStream fos = new FileOutputStream(fileName);
                filterBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fileName;
        }

        /**
         * Restarts the auto-retouch precomputation on the committed image, cancelling one still
         * running; execute() puts it on AsyncTask's serial executor, behind other tasks started
         * the same way.
         */
        private void updateAutoBeauty() {
            if (isBeautyDetecting) {
                mBeautyTask.cancel(true);
            }

            mBeautyTask = new BeautyTask(mBeautyView, savedSessionBitmap, "update auto beauty");
            mBeautyTask.execute();
        }

        /**
         * Same restart for skin smoothing.
         */
        private void updateSmooth() {
            if (isSmoothDetecting) {
                mSmoothTask.cancel(true);
            }

            mSmoothTask = new SmoothTask(mBeautyView, savedSessionBitmap, "update smooth");
            mSmoothTask.execute();
        }

        /**
         * Same restart for the auto-acne detail map.
         */
        private void updateAutoAcne() {
            if (isAcneDetecting) {
                mAcneTask.cancel(true);
            }

            mAcneTask = new AcneTask(mBeautyView, savedSessionBitmap, "update acne");
            mAcneTask.execute();
        }
    }

    /**
     * Recolours the irises: repaints sessionBitmap from the committed image, tints the cached lens
     * mask with the chosen palette colour and stamps it onto the lens image, then for each eye
     * copies the committed mask area, clears everything outside the eye outline, draws the lens
     * centred on the pupil with SRC_IN so it stays within the remaining eye pixels, and lays the
     * result over sessionBitmap at alpha progress × 5 (15 → 75) with a slight blur. The right eye
     * is drawn only after the left succeeded.
     */
    public class EyeColorTask extends AsyncTask<Void, Void, Void> {

        BeautyView bv;

        public EyeColorTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

            if (bv.eyeContactMaskPix != null) {

                //Change Color
                BeautyEditorHelper.eyeColorBlendMultiply(bv.eyeContactMaskPix, BeautyEditorHelper.colorPaletteEyeColor[selectedEyeColorIndex]);

                bv.eyeContactMask.setPixels(bv.eyeContactMaskPix, 0, bv.eyeContactMask.getWidth(), 0, 0, bv.eyeContactMask.getWidth(), bv.eyeContactMask.getHeight());

                if (bv.eyeContact != null && !bv.eyeContact.isRecycled()) {
                    bv.eyeContactCanvas = new Canvas(bv.eyeContact);

                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

                    if(bv.eyeContactMask != null && !bv.eyeContactMask.isRecycled()){

                        bv.eyeContactCanvas.drawBitmap(bv.eyeContactMask, 0, 0, null);

                        if (bv.eyeColorBitmapLeft != null && !bv.eyeColorBitmapLeft.isRecycled()) {

                            Canvas cnv = new Canvas(bv.eyeColorBitmapLeft);

                            cnv.drawBitmap(bv.savedSessionBitmap, bv.leftMaskRect, new Rect(0, 0, bv.leftMaskRect.width(), bv.leftMaskRect.height()), null);

                            if(bv.leftEyeLandmarks != null && bv.leftEyeLandmarks.size() != 0){
                                bv.leftEyePath = BeautyEditorHelper.drawPath(bv.leftEyeLandmarks);
                                bv.leftEyePath.offset(-bv.leftMaskRect.left, -bv.leftMaskRect.top);
                                // INVERSE_EVEN_ODD fills outside the outline, so the CLEAR paint
                                // erases everything but the eye.
                                bv.leftEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                                Paint paint3 = new Paint();
                                paint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                cnv.drawPath(bv.leftEyePath, paint3);

                                Paint paint2 = new Paint();
                                paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                                if (bv.eyeContact != null && !bv.eyeContact.isRecycled() && bv.pupilLeft != null) {
                                    cnv.drawBitmap(bv.eyeContact, bv.pupilLeft.x - mBeautyView.eyeRadius / 2 - bv.leftMaskRect.left, bv.pupilLeft.y - mBeautyView.eyeRadius / 2 - bv.leftMaskRect.top, paint2);

                                    //Draw Left Eye

                                    bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);

                                    Paint paint1 = new Paint();
                                    paint1.setAlpha(bv.progress * 5);
                                    paint1.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.NORMAL));

                                    if (bv.eyeColorBitmapLeft != null && !bv.eyeColorBitmapLeft.isRecycled()) {
                                        bv.sessionCanvas.drawBitmap(bv.eyeColorBitmapLeft, bv.leftMaskRect.left, bv.leftMaskRect.top, paint1);


                                        if (bv.eyeColorBitmapRight != null && !bv.eyeColorBitmapRight.isRecycled()) {

                                            cnv = new Canvas(bv.eyeColorBitmapRight);

                                            cnv.drawBitmap(bv.savedSessionBitmap, bv.rightMaskRect, new Rect(0, 0, bv.rightMaskRect.width(), bv.rightMaskRect.height()), null);

                                            if(bv.rightEyeLandmarks != null && bv.rightEyeLandmarks.size() != 0){
                                                bv.rightEyePath = BeautyEditorHelper.drawPath(bv.rightEyeLandmarks);
                                                bv.rightEyePath.offset(-bv.rightMaskRect.left, -bv.rightMaskRect.top);
                                                bv.rightEyePath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                                                cnv.drawPath(bv.rightEyePath, paint3);

                                                if (bv.eyeContact != null && !bv.eyeContact.isRecycled() && bv.pupilRight != null) {
                                                    cnv.drawBitmap(bv.eyeContact, bv.pupilRight.x - mBeautyView.eyeRadius / 2 - bv.rightMaskRect.left, bv.pupilRight.y - mBeautyView.eyeRadius / 2 - bv.rightMaskRect.top, paint2);

                                                    //Draw Right Eye
                                                    if (bv.eyeColorBitmapRight != null && !bv.eyeColorBitmapRight.isRecycled()) {
                                                        bv.sessionCanvas.drawBitmap(bv.eyeColorBitmapRight, bv.rightMaskRect.left, bv.rightMaskRect.top, paint1);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Colours the lips: fills the outer path with the palette colour into the mask, clears the
     * mouth opening when isMouthOpen, multiply-blends the mask with the committed lip pixels,
     * repaints sessionBitmap from the committed image and draws the mask at alpha progress × 6 (15
     * → 90).
     */
    public class LipColorTask extends AsyncTask<Void, Void, Void> {

        BeautyView bv;

        public LipColorTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {

            if (bv.outerLipPaint != null && bv.outLipPath != null) {

                bv.outerLipPaint.setColor(BeautyEditorHelper.colorPaletteLip[selectedLipColorIndex]);

                bv.lipCanvas.drawPath(bv.outLipPath, bv.outerLipPaint);
                if (isMouthOpen) {
                    bv.lipCanvas.drawPath(bv.inLipPath, bv.innerLipPaint);
                }

                int[] base = new int[bv.lipRect.width() * bv.lipRect.height()];
                bv.lipMaskBitmap.getPixels(base, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());
                BeautyEditorHelper.colorBlendMultiply(bv.lipPixels, base);
                bv.lipMaskBitmap.setPixels(base, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());

                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, bv.paintBtm);

                bv.lipDrawPaint.setAlpha(bv.progress * 6);

                if (bv.lipMaskBitmap != null && !bv.lipMaskBitmap.isRecycled()) {

                    bv.sessionCanvas.drawBitmap(bv.lipMaskBitmap, bv.lipRect.left, bv.lipRect.top, bv.lipDrawPaint);

                    // lipCanvas keeps drawing into the same mask, so it is wiped to transparent
                    // after use and each run starts from an empty mask.
                    for (int i = 0; i < base.length; i++) {
                        base[i] = Color.TRANSPARENT;
                    }
                    bv.lipMaskBitmap.setPixels(base, 0, bv.lipRect.width(), 0, 0, bv.lipRect.width(), bv.lipRect.height());
                }

            }


            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Repaints sessionBitmap from the committed image and composites the left, then the right
     * dark-circle mask at the current strength at their rectangles; the right eye is handled only
     * when the left produced a bitmap.
     */
    public class DarkCircleTask extends AsyncTask<Void, Void, Void> {

        BeautyView bv;

        public DarkCircleTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            Bitmap darkLocalBitmap = BeautyEditorHelper.removeDarkCircles(bv.tmpCanvas, bv.leftEyeBag, bv.leftEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
            if (darkLocalBitmap != null && !darkLocalBitmap.isRecycled()) {
                bv.sessionCanvas.drawBitmap(darkLocalBitmap, bv.leftRectBag.left, bv.leftRectBag.top, null);
                darkLocalBitmap = BeautyEditorHelper.removeDarkCircles(bv.tmpCanvas, bv.rightEyeBag, bv.rightEyeBagPath, bv.mPaintPath, bv.mRectPaint, bv.progress);
                if (darkLocalBitmap != null && !darkLocalBitmap.isRecycled()) {
                    bv.sessionCanvas.drawBitmap(darkLocalBitmap, bv.rightRectBag.left, bv.rightRectBag.top, null);
                    darkLocalBitmap.recycle();
                }
            }

            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Repaints sessionBitmap and enlarges each eye whose rectangle is not empty, passing
     * sessionBitmap as source and sessionCanvas as target, so the second eye is processed on top
     * of the first one's result.
     */
    public class EnlargeEyeTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public EnlargeEyeTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            if (!bv.leftRectEnlarge.isEmpty()) {
                BeautyEditorHelper.enlargeEyes(bv.sessionCanvas, bv.sessionBitmap, bv.leftEyeLandmarks, bv.leftRectEnlarge, bv.progress, bv.paintBtm);
            }
            if (!bv.rightRectEnlarge.isEmpty()) {
                BeautyEditorHelper.enlargeEyes(bv.sessionCanvas, bv.sessionBitmap, bv.rightEyeLandmarks, bv.rightRectEnlarge, bv.progress, bv.paintBtm);
            }

            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Repaints sessionBitmap and brightens each eye that has a path at strength progress × 2, so
     * 25 gives 50.
     */
    public class BrightenEyeTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public BrightenEyeTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            if (bv.leftEyePath != null) {
                BeautyEditorHelper.brightenEyes(bv.sessionCanvas, bv.tmpCanvas, bv.savedSessionBitmap, bv.leftEyePath, bv.leftRectBright, bv.mPaintPath, bv.mRectPaint, bv.paintBtm, bv.progress * 2);
            }

            if (bv.rightEyePath != null) {
                BeautyEditorHelper.brightenEyes(bv.sessionCanvas, bv.tmpCanvas, bv.savedSessionBitmap, bv.rightEyePath, bv.rightRectBright, bv.mPaintPath, bv.mRectPaint, bv.paintBtm, bv.progress * 2);
            }
            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {
            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Draws blush on both cheeks: each side's path is filled with the palette colour into its
     * bitmap, soft-light blended with the committed pixels under it, drawn onto sessionBitmap at
     * alpha progress × 6 (25 → 150) and then wiped so the next run starts empty. Nothing happens
     * until initBlush has created blushDrawPaint; the right side follows only when the left bitmap
     * is valid.
     */
    public class BlushTask extends AsyncTask<Void, Void, Void> {

        BeautyView bv;

        public BlushTask(BeautyView bv) {
            this.bv = bv;
        }

        protected Void doInBackground(Void... voidParams) {

            if (bv.blushDrawPaint != null) {

                bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
                bv.blushDrawPaint.setAlpha(bv.progress * 6);

                int[] saved = new int[bv.leftBlushRect.width() * bv.leftBlushRect.height()];

                bv.blushPaint.setColor(BeautyEditorHelper.colorPaletteBlush[selectedBlushColorIndex]);

                bv.leftBlushCanvas.drawPath(bv.leftBlushPath, bv.blushPaint);

                bv.savedSessionBitmap.getPixels(saved, 0, bv.leftBlushRect.width(), bv.leftBlushRect.left, bv.leftBlushRect.top, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                bv.leftBlushBitmap.getPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());
                BeautyEditorHelper.colorBlendSoftLight(saved, bv.leftBlushPix);
                bv.leftBlushBitmap.setPixels(bv.leftBlushPix, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                if (bv.leftBlushBitmap != null && !bv.leftBlushBitmap.isRecycled()) {

                    mBeautyView.sessionCanvas.drawBitmap(mBeautyView.leftBlushBitmap, mBeautyView.leftBlushRect.left, mBeautyView.leftBlushRect.top, bv.blushDrawPaint);

                    for (int i = 0; i < saved.length; i++) {
                        saved[i] = Color.TRANSPARENT;
                    }
                    bv.leftBlushBitmap.setPixels(saved, 0, bv.leftBlushRect.width(), 0, 0, bv.leftBlushRect.width(), bv.leftBlushRect.height());

                    saved = new int[bv.rightBlushRect.width() * bv.rightBlushRect.height()];

                    bv.rightBlushCanvas.drawPath(bv.rightBlushPath, bv.blushPaint);

                    bv.savedSessionBitmap.getPixels(saved, 0, bv.rightBlushRect.width(), bv.rightBlushRect.left, bv.rightBlushRect.top, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    bv.rightBlushBitmap.getPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    BeautyEditorHelper.colorBlendSoftLight(saved, bv.rightBlushPix);
                    bv.rightBlushBitmap.setPixels(bv.rightBlushPix, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());

                    if (bv.rightBlushBitmap != null && !bv.rightBlushBitmap.isRecycled()) {
                        mBeautyView.sessionCanvas.drawBitmap(mBeautyView.rightBlushBitmap, mBeautyView.rightBlushRect.left, mBeautyView.rightBlushRect.top, bv.blushDrawPaint);

                        for (int i = 0; i < saved.length; i++) {
                            saved[i] = Color.TRANSPARENT;
                        }
                        bv.rightBlushBitmap.setPixels(saved, 0, bv.rightBlushRect.width(), 0, 0, bv.rightBlushRect.width(), bv.rightBlushRect.height());
                    }
                }

            }


            return null;
        }

        protected void onPreExecute() {
            progressDialog.show();
        }

        protected void onPostExecute(Void args) {

            bv.applyFilter();
            bv.invalidate();

            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Circle in bitmap pixels used for acne taps and landmark handles; xPos and yPos keep the
     * touch position in view pixels for the magnifier, id −1 marks a pupil handle and −2 an acne
     * tap, and paintColor fills it in onDraw.
     */
    private class CircleArea {
        int radius;
        int centerX;
        int centerY;
        int xPos;
        int yPos;
        int paintColor;
        int id;

        CircleArea(int xCenter, int yCenter, int r, int x, int y, int col, int _id) {
            radius = r;
            centerX = xCenter;
            centerY = yCenter;
            xPos = x;
            yPos = y;
            paintColor = col;
            id = _id;
        }
    }

    /**
     * Precomputes auto retouch for the face rectangle of srcBitmap: a skin region map, a detail
     * map drawn back in ADD mode at 80% alpha, the dark-circle step at intensity 15, a
     * bilateral-filtered smooth layer and the detail left over, both dumped as raw RGB_565 into
     * dstSmth.tmp and dtlSmth.tmp. Cancellation is checked between stages, and a cancelled run
     * does not reach onPostExecute.
     */
    public class BeautyTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;
        Bitmap srcBitmap;
        String message;

        public BeautyTask(BeautyView v, Bitmap srcMap, String msg) {
            bv = v;
            srcBitmap = srcMap;
            message = msg;
        }

        @Override
        protected Void doInBackground(Void... v) {
            if (bv.faceRect == null || (bv.faceRect != null && (bv.faceRect.width() == 0 || bv.faceRect.height() == 0))) {
                return null;
            }
            int w = bv.faceRect.width();
            int h = bv.faceRect.height();

            int[] sourceBitmapPixels = new int[w * h];
            srcBitmap.getPixels(sourceBitmapPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);
            Bitmap tmpSkinBitmap = Bitmap.createBitmap(w, h, srcBitmap.getConfig());

            if (tmpSkinBitmap == null || tmpSkinBitmap.isRecycled()) {
                return null;
            }
            Canvas skinCanvas = new Canvas(tmpSkinBitmap);

            if (srcBitmap == null || srcBitmap.isRecycled()) {
                return null;
            }
            skinCanvas.drawBitmap(srcBitmap, bv.faceRect, new Rect(0, 0, w, h), null);

            if (!isCancelled()) {
                BeautyEditorHelper.getSkinRegionMap(tmpSkinBitmap, sourceBitmapPixels, bv.faceRect, bv.leftEyeLandmarks, bv.rightEyeLandmarks);
                // Source pixels are read again after getSkinRegionMap, so the detail map below
                // starts from unaltered source pixels whatever that call did to the array.
                srcBitmap.getPixels(sourceBitmapPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);
            }

            Bitmap smth16B = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Bitmap detail16B = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            if (!isCancelled()) {
                int[] preFilterPixels = new int[sourceBitmapPixels.length];
                int[] detailPixels = new int[sourceBitmapPixels.length];
                tmpSkinBitmap.getPixels(detailPixels, 0, w, 0, 0, w, h);
                BeautyJNI.generateDetailMapArray(detailPixels, sourceBitmapPixels);
                Bitmap detailBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
                detailBitmap.setPixels(detailPixels, 0, w, 0, 0, w, h);

                if (srcBitmap == null || srcBitmap.isRecycled()) {
                    return null;
                }
                skinCanvas.drawBitmap(srcBitmap, bv.faceRect, new Rect(0, 0, w, h), null);
                Paint detailPaint = new Paint();
                // 0.8 × 255 gives alpha 204 in ADD mode.
                detailPaint.setAlpha((int) (0.8f * 255));
                detailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

                if (detailBitmap == null || detailBitmap.isRecycled()) {
                    return null;
                }
                skinCanvas.drawBitmap(detailBitmap, 0, 0, detailPaint);

                MainEditingActivity.this.removeDarkCircles(bv.leftEyeLandmarks, bv.rightEyeLandmarks, tmpSkinBitmap, bv.faceRect, skinCanvas, 15);
                // tmpSkinBitmap was created at w × h, so its width does not exceed the face width
                // and the pixels come from its origin.
                if (tmpSkinBitmap.getWidth() > bv.faceRect.width()) {
                    tmpSkinBitmap.getPixels(preFilterPixels, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);
                } else {
                    tmpSkinBitmap.getPixels(preFilterPixels, 0, w, 0, 0, w, h);
                }
                int[] colorSmooth = BeautyJNI.applyBilateralFilter(preFilterPixels, w, h, 3, 4);
                smth16B.setPixels(colorSmooth, 0, w, 0, 0, w, h);

                BeautyJNI.generateDetailMapArray(preFilterPixels, colorSmooth);
                detail16B.setPixels(preFilterPixels, 0, w, 0, 0, w, h);

                detailBitmap.recycle();
                tmpSkinBitmap.recycle();
            }
            if (!isCancelled()) {
                try {
                    File smoothFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dstSmth.tmp");
                    if (smoothFile.exists()) {
                        smoothFile.delete();
                        smoothFile.createNewFile();
                    }
                    RandomAccessFile smoothAccess = new RandomAccessFile(smoothFile, "rw");
                    FileChannel smoothChannel = smoothAccess.getChannel();
                    smth16B.copyPixelsToBuffer(smoothChannel.map(FileChannel.MapMode.READ_WRITE, 0, smth16B.getRowBytes() * h));
                    smth16B.recycle();
                    smoothAccess.close();


                    File detailFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");
                    if (detailFile.exists()) {
                        detailFile.delete();
                        detailFile.createNewFile();
                    }
                    RandomAccessFile detailAccess = new RandomAccessFile(detailFile, "rw");
                    FileChannel detailChannel = detailAccess.getChannel();
                    detail16B.copyPixelsToBuffer(detailChannel.map(FileChannel.MapMode.READ_WRITE, 0, detail16B.getRowBytes() * h));
                    detail16B.recycle();

                    detailChannel.close();
                    detailAccess.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            tmpSkinBitmap.recycle();
            return null;
        }

        @Override
        protected void onPreExecute() {
            isBeautyDetecting = true;
        }

        @Override
        protected void onPostExecute(Void v) {
            // A replaced task leaves the dialog and flags to its successor.
            if (isCancelled() == true) {
                return;
            }
            isBeautyDetecting = false;
            // Draws an auto-retouch release that arrived while this ran, with the particle
            // animation if it has not played yet; the dialog is dismissed either way.
            if (mAutoBeautyDialog.isShowing() && reloadProgressBeauty) {
                bv.getAutoBeautyBitmapFromBuffer();
                bv.drawAutoBeauty();
                bv.applyFilter();
                bv.invalidate();
                reloadProgressBeauty = false;
                if (!isAnimShowed) {
                    showAnim();
                    isAnimShowed = true;
                }
            }
            try {
                mAutoBeautyDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Precomputes the auto-acne detail map: skin region map of the face crop, detail difference
     * against the source pixels, stored in detailBitmapAcne and dumped raw into detail.tmp, after
     * which the bitmap is recycled. An acne release that arrived meanwhile is drawn in
     * onPostExecute.
     */
    public class AcneTask extends AsyncTask<Void, Void, Void>
    {
        Bitmap srcBitmap;
        String message = "";
        BeautyView bv;

        public AcneTask(BeautyView bv, Bitmap s, String msg)
        {
            super();
            this.bv = bv;
            srcBitmap = s;
            message = msg;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            if (bv.faceRect == null || bv.faceRect.width() == 0
                    || bv.faceRect.height() == 0)
                return null;
            final int w = bv.faceRect.width();
            final int h = bv.faceRect.height();
            final int npix = w * h;
            int[] srcColorPix = new int[npix];
            srcBitmap.getPixels(srcColorPix, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);
            Bitmap borderBitmap = Bitmap.createBitmap(w, h, srcBitmap.getConfig());
            if (borderBitmap == null || borderBitmap.isRecycled())
                return null;
            Canvas borderCanvas = new Canvas(borderBitmap);
            if (srcBitmap == null || srcBitmap.isRecycled())
                return null;
            borderCanvas.drawBitmap(srcBitmap, bv.faceRect, new Rect(0, 0, w, h), null);
            if (isCancelled()) return null;
            BeautyEditorHelper.getSkinRegionMap(borderBitmap, srcColorPix, bv.faceRect, bv.leftEyeLandmarks, bv.rightEyeLandmarks);
            srcBitmap.getPixels(srcColorPix, 0, w, bv.faceRect.left, bv.faceRect.top, w, h);
            int[] borderColorPix = new int[npix];
            borderBitmap.getPixels(borderColorPix, 0, w, 0, 0, w, h);
            BeautyJNI.generateDetailMapArray(borderColorPix, srcColorPix);

            // Keep the detail map in a temp file so it can be reloaded after the bitmap is recycled
            bv.detailBitmapAcne = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bv.detailBitmapAcne.setPixels(borderColorPix, 0, w, 0, 0, w, h);
            try
            {
                File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "detail.tmp");
                if (f.exists())
                {
                    f.delete();
                    f.createNewFile();
                }
                RandomAccessFile file = new RandomAccessFile(f, "rw");
                FileChannel channel = file.getChannel();
                bv.detailBitmapAcne.copyPixelsToBuffer(channel.map(FileChannel.MapMode.READ_WRITE, 0, h * bv.detailBitmapAcne.getRowBytes()));
                bv.detailBitmapAcne.recycle();
                channel.close();
                file.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            borderBitmap.recycle();

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            isAcneDetecting = true;

        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (isCancelled())
                return;
            if (reloadProgressAcne)
            {
                // The bitmap was recycled after the dump, so it is mapped back from detail.tmp
                // before drawing.
                if (bv.detailBitmapAcne.isRecycled())
                    bv.getAcneBitmapFromBuffer();
                bv.drawAutoAcne();
                bv.applyFilter();
                bv.invalidate();
                reloadProgressAcne = false;
            }
            isAcneDetecting = false;

            if (mAcneDialog.isShowing())
            {
                try
                {
                    mAcneDialog.dismiss();
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
            }

        }
    }

    /**
     * Applies foundation: repaints sessionBitmap, fills a blurred oval of the palette colour
     * across the face rectangle, paints eyes, mouth and corners over it in blurred white, blends
     * the result with the committed face pixels (blend value 2 for the first palette entry, 1
     * otherwise) and draws it at alpha progress × 10, so 15 gives 150 and 25 gives 250.
     */
    public class BaseTask extends AsyncTask<Void, Void, Void>
    {
        public BaseTask(BeautyView bv)
        {
            super();
            this.bv = bv;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // These stay null when initBase returned early.
            if (bv.baseDrawPaint == null || bv.border == null)
                return null;
            bv.sessionCanvas.drawBitmap(bv.savedSessionBitmap, 0, 0, null);
            bv.baseDrawPaint.setAlpha(bv.progress * 10);
            final int npix = bv.faceRect.width() * bv.faceRect.height();
            int[] baseColorPix = new int[npix];
            bv.basePaint.setColor(BeautyEditorHelper.colorPaletteBase[selectedBaseColorIndex]);
            bv.baseCanvas.drawOval(new RectF(0, 0, bv.faceRect.width(), bv.faceRect.height()), bv.basePaint);
            Paint filter = new Paint();
            filter.setColor(Color.WHITE);
            filter.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            bv.baseCanvas.drawPath(bv.baseEyePathLeft, filter);
            bv.baseCanvas.drawPath(bv.baseEyePathRight, filter);
            bv.baseCanvas.drawPath(bv.baseMouthPath, filter);
            filter.setMaskFilter(new BlurMaskFilter(bv.faceRect.width() / 12, BlurMaskFilter.Blur.NORMAL));
            bv.baseCanvas.drawPath(bv.border, filter);
            bv.baseCanvas.drawPath(bv.border1, filter);
            bv.baseCanvas.drawPath(bv.border2, filter);
            bv.baseCanvas.drawPath(bv.border3, filter);
            bv.savedSessionBitmap.getPixels(baseColorPix, 0, bv.faceRect.width(), bv.faceRect.left, bv.faceRect.top, bv.faceRect.width(), bv.faceRect.height());
            bv.baseBitmap.getPixels(bv.basePix, 0, bv.faceRect.width(), 0, 0, bv.faceRect.width(), bv.faceRect.height());
            BeautyEditorHelper.colorBlendBase(baseColorPix, bv.basePix, bv.faceRect.width(), bv.faceRect.height(), selectedBaseColorIndex == 0 ? 2 : 1);
            bv.baseBitmap.setPixels(bv.basePix, 0, bv.faceRect.width(), 0, 0, bv.faceRect.width(), bv.faceRect.height());

            if (bv.baseBitmap == null || bv.baseBitmap.isRecycled())
                return null;
            mBeautyView.sessionCanvas.drawBitmap(mBeautyView.baseBitmap, mBeautyView.faceRect.left, mBeautyView.faceRect.top, bv.baseDrawPaint);
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result)
        {
            bv.applyFilter();
            bv.invalidate();
            if (progressDialog.isShowing())
            {
                try
                {
                    progressDialog.dismiss();
                }
                catch (Exception exp)
                {
                    exp.printStackTrace();
                }
            }
        }

        BeautyView bv;
    }

    /**
     * Saves from the exit prompt: shows the wait dialog, captures and crops the view in the
     * background, and on success toasts and finishes with a slide transition; an exception is
     * shown as a toast and the editor stays open.
     */
    private class saveImageTaskBackPressed extends AsyncTask<String, String, Exception>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(progressDialog != null && !progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(String... strings)
        {
            try
            {
                create_Save_Image_Back_pressed();
            }
            catch (Exception e)
            {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if(e == null)
            {
                Toast.makeText(MainEditingActivity.this, MainEditingActivity.this
                        .getString(R.string.txt_Saved), Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
            else
            {
                Toast.makeText(MainEditingActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Save button: same background capture; success only toasts, since saveImageTaskMaking opens
     * the share screen once the file is written.
     */
    private class saveImageTask extends AsyncTask<String, String, Exception>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(progressDialog != null && !progressDialog.isShowing())
            {
                progressDialog.show();
            }
        }

        @Override
        protected Exception doInBackground(String... strings)
        {
            try
            {
                create_Save_Image();
            }
            catch (Exception e)
            {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if(e == null)
            {
                Toast.makeText(MainEditingActivity.this, MainEditingActivity.this
                        .getString(R.string.txt_Saved), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(MainEditingActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named with the app prefix and current time into the
     * app folder, deletes the previous save of this session, remembers the path for sharing and
     * asks the media scanner to add it; success opens the share screen.
     */
    private class saveImageTaskMaking extends AsyncTask<String, String, Exception>
    {
        Bitmap bitmap;
        public saveImageTaskMaking(Bitmap bitmap)
        {
            super();
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Exception doInBackground(String... strings)
        {
            File pictureFileDir = new File(Environment.getExternalStorageDirectory()
                    .toString() + getString(R.string.app_folder));
            if (!pictureFileDir.exists())
            {
                pictureFileDir.mkdirs();
            }
            String photoFileName = getString(R.string.app_file) + System.currentTimeMillis()
                    + ".jpg";
            File pictureFile = new File(pictureFileDir, photoFileName);

            if (oldSavedFileName != null)
            {
                File previousFile = new File(pictureFileDir, oldSavedFileName);
                if (previousFile.exists())
                    previousFile.delete();
            }
            // Recorded before writing, so even after a failed write the next save deletes this
            // name.
            oldSavedFileName = photoFileName;
            try
            {
                FileOutputStream out = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                mPathShareImage = pictureFile.getAbsolutePath();

                Uri uri = addImageToGallery(pictureFile.getAbsolutePath());
                if(uri != null)
                {
                    savedImageUri = uri;
                }
            }
            catch (Exception e)
            {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
            if(e == null)
            {
                openShareActivity();
            }
            else
            {
                Toast.makeText(MainEditingActivity.this, e.toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Same write as saveImageTaskMaking, without recording the share path or opening the share
     * screen.
     */
    private class saveImageTaskMakingBack extends AsyncTask<String, String, Exception>
    {
        Bitmap bitmap;
        public saveImageTaskMakingBack(Bitmap bitmap)
        {
            super();
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Exception doInBackground(String... strings)
        {
            File pictureFileDir = new File(Environment.getExternalStorageDirectory()
                    .toString() + getString(R.string.app_folder));
            if (!pictureFileDir.exists())
            {
                pictureFileDir.mkdirs();
            }
            String photoFileName = getString(R.string.app_file) + System.currentTimeMillis()
                    + ".jpg";
            File pictureFile = new File(pictureFileDir, photoFileName);

            if (oldSavedFileName != null)
            {
                File previousFile = new File(pictureFileDir, oldSavedFileName);
                if (previousFile.exists())
                    previousFile.delete();
            }
            oldSavedFileName = photoFileName;
            try
            {
                FileOutputStream out = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();

                Uri uri = addImageToGallery(pictureFile.getAbsolutePath());
                if(uri != null)
                {
                    savedImageUri = uri;
                }

            }
            catch (Exception e)
            {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e)
        {
            super.onPostExecute(e);
        }
    }
}
