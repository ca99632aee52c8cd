package com.elvalia.beautylib;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import com.elvalia.lyrebirdlibrary.EffectFragment;
import com.elvalia.lyrebirdlibrary.Face;
import com.elvalia.lyrebirdlibrary.LibUtility;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {
    Activity activity = this;
    Bitmap mSourceBitmap;
    public static String mDatFilePath;
    BeautyView mBeautyView;

    // Face detection
    boolean isFaceDetected = true, isFaceDetecting = true;
    int faceLandmarks[];
    int faceRect[];
    ProgressDialog mSkinDialog;

    //BeautyTask
    BeautyTask mBeautyTask;

    //MyAdapterOption
    MyRecyclerView mColorAdapter;
    int selectedBaseColorIndex;
    MyAdapterOption mFilterAdapter;
    int selectedFilterIndex;

    //SmoothTask
    boolean isSmoothDetecting = false;
    SmoothTask mSmoothTask;
    boolean reloadProgressSkin = false;

    //AcneTask
    AcneTask mAcneTask;

    ProgressDialog pd;
    ProgressDialog progressDialog;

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
                    BaseTask mBaseTask = new BaseTask(mBeautyView);
                    mBaseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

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
        System.arraycopy(LibUtility.filterResThumb, 0, filterThumbs, 0, filterThumbs.length);
        mFilterAdapter = new MyAdapterOption(filterThumbs, listener, R.color.lib_footer_second_bg, R.drawable.rl_list_color, 100, false);
        mFilterAdapter.setSelectedIndexChangedListener(new MyAdapterOption.SelectedIndexChangedListener() {
            @Override
            public void selectedIndexChanged(int selectedIndex) {
                selectedFilterIndex = selectedIndex;

            }
        });
    }

    private void removeDarkCircles(List<Landmark> sourceLandmarks, List<Landmark> destLandmarks, Bitmap srcBitmap, Rect faceRect, Canvas dstCanvas, int intensity) {
        Paint maskPaint = new Paint();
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
        srcPaint.setColor(BeautyEditorHelper.getAverageColor(srcBitmap, srcRect));
        srcMask = Bitmap.createBitmap(srcRect.width(), srcRect.height(), Bitmap.Config.ARGB_8888);
        Canvas srcCanvas = new Canvas();

        // generating masks for dark circles removal
        BeautyEditorHelper.featherBitmap(srcCanvas, srcPath, srcRect, srcBitmap, srcMask, srcPaint);
        srcPaint.setColor(BeautyEditorHelper.getAverageColor(srcBitmap, dstRect));

        Bitmap dstMask = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);

        BeautyEditorHelper.featherBitmap(srcCanvas, dstPath, dstRect, srcBitmap, dstMask, srcPaint);

        // referencing paths to bitmap co ordinates
        srcPath.offset(-srcRect.left, -srcRect.top);
        dstPath.offset(-dstRect.left, -dstRect.top);

        // removing dark circles
        Bitmap dstBitmapRoot = BeautyEditorHelper.removeDarkCircles(srcCanvas, srcMask, srcPath, srcPaint, maskPaint, intensity);
        if (dstBitmapRoot != null && !dstBitmapRoot.isRecycled())
            dstCanvas.drawBitmap(dstBitmapRoot, srcRect.left, srcRect.top, null);
        Bitmap dstBitmap = BeautyEditorHelper.removeDarkCircles(srcCanvas, dstMask, dstPath, srcPaint, maskPaint, intensity);
        if (dstBitmap != null && !dstBitmap.isRecycled())
            dstCanvas.drawBitmap(dstBitmap, dstRect.left, dstRect.top, null);

        dstBitmap.recycle();
        srcMask.recycle();
        dstMask.recycle();

    }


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
        this.faceRect = new int[4];
        int largestIndex = 0; // Find the index of the larger face
        int size = faceRect.length / 4;
        int largestSize = 0;
        for (int currentIndex = 0; currentIndex < size; currentIndex++) {
            if ((faceRect[4 * currentIndex + 2] - faceRect[4 * currentIndex]) * (faceRect[4 * currentIndex + 3] - faceRect[4 * currentIndex + 1]) > largestSize) {
                largestSize = (faceRect[4 * currentIndex + 2] - faceRect[4 * currentIndex]) * (faceRect[4 * currentIndex + 3] - faceRect[4 * currentIndex + 1]);
                largestIndex = currentIndex;
                this.faceRect[0] = Math.max(0, faceRect[4 * currentIndex]);
                this.faceRect[1] = Math.min(faceRect[4 * currentIndex + 1], mSourceBitmap.getWidth());
                this.faceRect[2] = Math.max(0, faceRect[4 * currentIndex + 2]);
                this.faceRect[3] = Math.min(faceRect[4 * currentIndex + 3], mSourceBitmap.getHeight());
            }
        }

        faceLandmarks = BeautyJNI.getFaceLandmarks(largestIndex);
        view.face = new Face(faceLandmarks, this.faceRect);
        view.leftEyeLandmarks.addAll(view.face.getLeftEyeLandmarks());
        view.rightEyeLandmarks.addAll(view.face.getRightEyeLandmarks());
        view.noseLandmarks.addAll(view.face.getNoseLandmarks());
        view.leftSlimLandmarks.addAll(view.face.getLeftSlimLandmarks());
        view.rightSlimLandmarks.addAll(view.face.getRightSlimLandmarks());
        view.outMouthLandmarks.addAll(view.face.getOuterMouthLandmarks());
        view.inMouthLandmarks.addAll(view.face.getInnerMouthLandmarks());
        view.faceRect = view.face.getFaceRect();
        view.faceRect.left = Math.max(0, view.faceRect.left - view.faceRect.width() / 8);
        view.faceRect.top = Math.max(0, view.faceRect.top - view.faceRect.height() / 2);
        view.faceRect.right = Math.max(0, Math.min(mSourceBitmap.getWidth(), (view.faceRect.right + view.faceRect.width() / 8)));
        view.faceRect.bottom = Math.max(0, Math.min(mSourceBitmap.getHeight(), (view.faceRect.bottom + view.faceRect.height() / 8)));
        view.smoothPaint = new Paint();
        view.smoothPaint.setFilterBitmap(true);
        view.smoothPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        view.acnePaint = new Paint();
        view.acnePaint.setFilterBitmap(true);
        retFuncDetection(mBeautyView, true);
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 11) {
            Toast.makeText(activity, "resume", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }

    }


    public class TeethTask extends AsyncTask<Void, Void, Void> {
        BeautyView bv;

        public TeethTask(BeautyView bv) {
            this.bv = bv;

        }

        @Override
        protected void onPreExecute() {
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
            if (bv.faceRect == null || bv.faceRect.width() == 0 || bv.faceRect.height() == 0)
                return null;
            int faceWidth = bv.faceRect.width();
            int faceHeight = bv.faceRect.height();
            int pixels[] = new int[faceWidth * faceHeight];
            if (bitmap.getWidth() > faceWidth)
                bitmap.getPixels(pixels, 0, faceWidth, bv.faceRect.left, bv.faceRect.top, faceWidth, faceHeight);
            else
                bitmap.getPixels(pixels, 0, faceWidth, 0, 0, faceWidth, faceHeight);

            if (!isCancelled()) {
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
                    if (skinBitmapDstFile.exists()) {
                        skinBitmapDstFile.delete();
                        skinBitmapDstFile.createNewFile();
                    }
                    FileChannel fc = new RandomAccessFile(skinBitmapDstFile, "rw").getChannel();
                    MappedByteBuffer mbb = fc
                            .map(FileChannel.MapMode.READ_WRITE, 0, bv.dstBitmapSmooth.getRowBytes() * faceHeight);
                    bv.dstBitmapSmooth.copyPixelsToBuffer(mbb);
                    bv.dstBitmapSmooth.recycle();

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
                progressDialog.setMessage(getString(R.string.pleaseWait));
            }
        }
    }

}
