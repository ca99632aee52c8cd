package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {
    ImageView mUndo;
    Activity activity = this;

    Bitmap mSourceBitmap;
    private RectF rectF;
    int[] faceRect;
    BeautyTask mBeautyTask;
    AcneTask mAcneTask;
    SmoothTask mSmoothTask;

    // ProgressDialog
    ProgressDialog mAutoBeautyDialog;

    boolean isAcneDetecting = false;
    boolean isAnimShowed = false;
    boolean isBeautyDetecting = false;
    boolean isFaceDetected = true;
    boolean isSmoothDetecting = false;
    boolean reloadProgressBeauty = false;
    // BeautyView
    BeautyView mBeautyView;
    private Context context;

    private class CircleArea {
        int centerX;
        int centerY;
        int radius;
        int xPos;
        int yPos;
        int paintColor;
        int id;

        CircleArea(int x, int y, int r, int pX, int pY, int color, int id) {
            radius = r;
            centerX = x;
            centerY = y;
            xPos = pX;
            yPos = pY;
            paintColor = color;
            this.id = id;
        }
    }

    public class BeautyView extends View {

        Bitmap acneSessionBitmap;
        int magnifyArea;
        public Bitmap filterBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        class PointLip {
            float x, y;
            float dx;
            float dy;

            @Override
            public String toString() {
                return x + ", " + y;
            }
        }

        public class Point {
            float x, y;

            Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }

        private class BitmapArea {
            Bitmap bmp;
            int x;
            int y;

            BitmapArea(Bitmap bmp, int x, int y) {
                this.bmp = bmp;
                this.x = x;
                this.y = y;
            }
        }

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

        int circleRadius;
        float[] f = new float[2];
        float minScale = 0.1f;
        float[] values = new float[9];

        Matrix matrixBitmap;
        Matrix inverseMatrix;
        Paint paintBtm = new Paint();

        Bitmap sessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap savedSessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Rect rightDrawRect;
        Rect leftDrawRect;
        Rect tmpRect;

        RectF magnifyRect;
        RectF magnifyDstRect;
        HashSet<CircleArea> mCircles;
        HashSet<CircleArea> mLandmarks;

        BeautyParams parameters = new BeautyParams();

        List<Landmark> leftEyeLandmarks;

        List<Landmark> rightEyeLandmarks;

        List<Landmark> inMouthLandmarks;
        List<Landmark> outMouthLandmarks;

        LinkedHashSet<BitmapArea> mHeals;

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] focus = {detector.getFocusX(), detector.getFocusY()};

                float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
                matrixBitmap.postScale(scaleFactor, scaleFactor, focus[0], focus[1]);

                matrixBitmap.getValues(values);
                float currentScale = values[Matrix.MSCALE_X];
                if (currentScale < minScale) {
                    matrixBitmap.postScale(minScale / currentScale, minScale / currentScale, focus[0], focus[1]);
                }

                invalidate();
                return true;
            }
        }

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
            CircleArea mark = getTouchedLandmark(xDst, yDst);

            return mark;
        }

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

        private void spotHeal() {
            if (isFaceDetected) {
                Iterator<CircleArea> it = mCircles.iterator();
                while (it.hasNext()) {
                    CircleArea circle = it.next();
                    int cX = circle.centerX;
                    int cY = circle.centerY;

                    Bitmap acneRegionBitmap = Bitmap.createBitmap(acneSessionBitmap, circle.centerX - circle.radius, circle.centerY - circle.radius, 2 * circle.radius, 2 * circle.radius);

                    BeautyJNI.inpaintRegion(acneRegionBitmap, circle.radius, 3);

                    mHeals.add(new BitmapArea(acneRegionBitmap, cX - circle.radius, cY - circleRadius));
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

        private void updateAutoBeauty() {
            if (isBeautyDetecting) {
                mBeautyTask.cancel(true);
            }

            mBeautyTask = new BeautyTask(mBeautyView, savedSessionBitmap, "update auto beauty");
            mBeautyTask.execute();
        }

        private void updateSmooth() {
            if (isSmoothDetecting) {
                mSmoothTask.cancel(true);
            }

            mSmoothTask = new SmoothTask(mBeautyView, savedSessionBitmap, "update smooth");
            mSmoothTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void updateAutoAcne() {
            if (isAcneDetecting) {
                mAcneTask.cancel(true);
            }

            mAcneTask = new AcneTask(mBeautyView, savedSessionBitmap, "update acne");
            mAcneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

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
                detailPaint.setAlpha((int) (0.8f * 255));
                detailPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

                if (detailBitmap == null || detailBitmap.isRecycled()) {
                    return null;
                }
                skinCanvas.drawBitmap(detailBitmap, 0, 0, detailPaint);

                MainEditingActivity.this.removeDarkCircles(bv.leftEyeLandmarks, bv.rightEyeLandmarks, tmpSkinBitmap, bv.faceRect, skinCanvas, 15);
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
                    smth16B.copyPixelsToBuffer(smoothChannel.map(FileChannel.MapMode.READ_WRITE, 0, (long) (smth16B.getRowBytes() * h)));
                    smth16B.recycle();


                    File detailFile = new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp");
                    if (detailFile.exists()) {
                        detailFile.delete();
                        detailFile.createNewFile();
                    }
                    RandomAccessFile detailAccess = new RandomAccessFile(detailFile, "rw");
                    FileChannel detailChannel = detailAccess.getChannel();
                    detail16B.copyPixelsToBuffer(detailChannel.map(FileChannel.MapMode.READ_WRITE, 0, (long) (detail16B.getRowBytes() * h)));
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
            if (isCancelled() == true) {
                return;
            }
            isBeautyDetecting = false;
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
}
