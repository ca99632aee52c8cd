package com.elvalia.beautylib;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {
    int[] faceRect;
    int measuredWidth = 0;
    Bitmap mSourceBitmap;

    public class BeautyView extends View {
        Bitmap leftEyeBag;
        Bitmap rightEyeBag;
        Rect faceRect;
        FieldWarpFilter fwf;
        Matrix inverseMatrix;
        Rect leftDrawRect;
        Path leftEyeBagPath;
        Path leftEyePath;
        Rect leftRectBag;
        Rect leftRectBright;
        Rect leftRectEnlarge;
        List<Landmark> leftEyeLandmarks;
        List<Landmark> rightEyeLandmarks;
        List<Landmark> noseLandmarks;
        List<Landmark> leftSlimLandmarks;
        List<Landmark> rightSlimLandmarks;
        int magnifyArea;
        RectF magnifyDstRect;
        RectF magnifyRect;
        Paint mPaintPath;
        SparseArray<CircleArea> mCirclePointer;
        HashSet<CircleArea> mCircles;
        LinkedHashSet<BitmapArea> mHeals;
        Paint mRectPaint;
        Matrix matrixBitmap;
        Point newLeft;
        Point newRight;
        Rect rightDrawRect;
        Path rightEyeBagPath;
        Path rightEyePath;
        Rect rightRectBag;
        Rect rightRectBright;
        Rect rightRectEnlarge;
        Bitmap savedSessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Rect tmpRect;
        Canvas tmpCanvas = new Canvas();

        boolean isBrightenInit;
        boolean isEnlargeInit;
        boolean isDarkCircleInit;
        boolean isSlimFaceInit;
        boolean isManuelAcneInit;

        public void initBrightenEyes() {
            isBrightenInit = true;
            mRectPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mPaintPath.setColor(Color.WHITE);
            mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaintPath.setAntiAlias(true);
            if (leftEyeLandmarks != null && leftEyeLandmarks.size() != 0) {
                leftEyePath = BeautyEditorHelper.drawPath(Landmark.generateExtendedLandmarks(leftEyeLandmarks, 2, 20, false));
                leftRectBright = BeautyEditorHelper.computeBoundsWithRadius(leftEyePath, savedSessionBitmap, 5);
                leftEyePath.offset((float) (-leftRectBright.left), (float) (-leftRectBright.top));
                if (rightEyeLandmarks != null && rightEyeLandmarks.size() != 0) {
                    rightEyePath = BeautyEditorHelper.drawPath(Landmark.generateExtendedLandmarks(rightEyeLandmarks, 2, 20, false));
                    rightRectBright = BeautyEditorHelper.computeBoundsWithRadius(rightEyePath, savedSessionBitmap, 5);
                    rightEyePath.offset((float) (-rightRectBright.left), (float) (-rightRectBright.top));
                }
            }
        }

        public void initEnlargeEyes() {
            leftRectEnlarge = BeautyEditorHelper.getEyeRectanglePositions(leftEyeLandmarks, noseLandmarks, mSourceBitmap);
            rightRectEnlarge = BeautyEditorHelper.getEyeRectanglePositions(rightEyeLandmarks, noseLandmarks, mSourceBitmap);
            isEnlargeInit = true;
        }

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
                    leftEyeBagPath.offset((float) (-leftRectBag.left), (float) (-leftRectBag.top));
                    rightEyeBagPath.offset((float) (-rightRectBag.left), (float) (-rightRectBag.top));
                }
            }
        }

        public void initSlimFace() {
            isSlimFaceInit = true;
            fwf = new FieldWarpFilter();
            createInPoints(fwf);
            createOutPoints(fwf);
        }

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

        public class Point {
            float x;
            float y;

            Point(float x, float y) {
                this.x = x;
                this.y = y;
            }
        }
    }}
