package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.SparseArray;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.elvalia.lyrebirdlibrary.EffectFragment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {
    public enum BEAUTY_MODE {
        NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN, APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH
    }
    Bitmap mSourceBitmap;
    BeautyView mBeautyView;
    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;
    int viewWidth;
    int viewHeight;
    EffectFragment mEffectFragment;
    int selectedFilterIndex;
    int[] faceRect;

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

    public class BeautyView extends View {
        Bitmap detailBitmapAcne;
        Bitmap detailBitmapSmooth, dstBitmapSmooth;
        Bitmap teethBitmap;
        Paint smoothPaint;
        Paint acnePaint;
        Bitmap acneSessionBitmap;
        Bitmap acneSessionBitmap2;
        int bitmapWidth, bitmapHeight;
        Canvas sessionCanvas, filterCanvas, savedSessionCanvas;
        Bitmap sessionBitmap, savedSessionBitmap;
        Paint paintBtm;
        BeautyParams parameters;
        Matrix matrixBitmap;
        Rect faceRect;
        Bitmap rightBlushBitmap;
        Canvas rightBlushCanvas;
        Rect rightDrawRect, teethRect;
        Paint teethDrawPaint;
        Rect rightRectBag, rightRectColor, rightMaskRect, rightRectEnlarge, rightRectBright;
        int[] rightBlushPix;
        Bitmap rightEyeBag;
        Rect rightBlushRect;
        Path rightBlushPath;
        Path rightEyeBagPath;
        Path rightEyePath;
        int offsetX, offsetY;
        boolean animate = false;
        int animationCount = 0;
        int animationLimit = 20;
        PointF centerOriginal = new PointF();
        float[] f = new float[2];
        int frameDuration = 15;
        boolean isCompare = false;
        boolean isFirstTime = true;
        boolean isManual = true;
        RectF viewRect;
        RectF bitmapRect;
        float minScale = 0.1F;
        float[] values;
        HashSet<CircleArea> mCircles;
        HashSet<CircleArea> mLandmarks;
        SparseArray<CircleArea> mLandmarkPointer;
        boolean landmarkMoved = false;
        public Bitmap filterBitmap;
        float mLastTouchX;
        float mLastTouchY;
        private int mActivePointerId = 1;
        private ScaleGestureDetector mScaleDetector;
        Paint mPaintPath, mRectPaint, mCirclePaint, pupilPaint, strokePaint;
        List<Landmark> leftEyeLandmarks, rightEyeLandmarks;
        List<Landmark> noseLandmarks;
        List<Landmark> leftSlimLandmarks, rightSlimLandmarks;
        List<Landmark> inMouthLandmarks, outMouthLandmarks;
        boolean isTeethInit, isEyeColorInit, isBaseInit, isBlushInit, isLipInit, isManuelAcneInit, isSlimFaceInit, isDarkCircleInit, isEnlargeInit, isBrightenInit;
        int eyeRadius;
        Point newLeft, newRight;
        int progress;
        Bitmap dstBitmapBeauty, detailBitmapBeauty;
        int magnifyArea;
        RectF magnifyRect;
        RectF magnifyDstRect;
        LinkedHashSet<BitmapArea> mHeals;
        android.graphics.Point pupilLeft;
        android.graphics.Point pupilRight;
        Rect tmpRect;
        Path outLipPath;
        Paint outerLipPaint;
        Canvas tmpCanvas;

        public class Point {
            float x;
            float y;

            Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
       }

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

        @Override
        protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
            super.onSizeChanged(xNew, yNew, xOld, yOld);
            viewWidth = xNew;
            viewHeight = yNew;
            setViewMatrix(xNew, yNew);
        }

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

        private void drawAutoBeauty() {
            BeautyEditorHelper.smoothenFace(sessionCanvas, dstBitmapBeauty, detailBitmapBeauty, faceRect, progress, smoothPaint);
        }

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
            if (progress != 0)
                BeautyEditorHelper.smoothenFace(sessionCanvas, dstBitmapSmooth, detailBitmapSmooth, faceRect, progress, smoothPaint);
        }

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

        private void getAutoBeautyBitmapFromBuffer() {

            detailBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            dstBitmapBeauty = Bitmap.createBitmap(faceRect.width(), faceRect.height(), Bitmap.Config.RGB_565);
            try {
                RandomAccessFile f1 = new RandomAccessFile(new File(Environment.getExternalStorageDirectory() + getString(R.string.directory) + "dtlSmth.tmp"), "rw");
                FileChannel channel = f1.getChannel();
                MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, detailBitmapBeauty.getRowBytes() * faceRect.height());
                detailBitmapBeauty.copyPixelsFromBuffer(buffer);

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
    }
}
