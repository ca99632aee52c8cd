package com.elvalia.beautylib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.elvalia.lyrebirdlibrary.Face;
import java.util.ArrayList;
import java.util.List;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {

    public enum BEAUTY_MODE{NONE, AUTO, FILTER, SKIN, ACNE, SLIM, EYEBAG, ENLARGE, BRIGHTEN,APPLY, CANCEL, LIP, BLUSH, BASE, EYECOLOR, LANDMARK, TEETH};
    BEAUTY_MODE mBeautyMode = BEAUTY_MODE.NONE;

    /*
     * Interactive beauty preview: matrix fitting, touch handling, boundary
     * clamping, animation and the blush and base overlay paths.
     */
    public class BeautyView extends View{

        boolean animate = false;
        int animationCount = 0;
        int animationLimit = 20;
        Runnable animator;
        RectF bitmapRect = new RectF();
        float[] f = new float[2];
        PointF centerOriginal = new PointF();
        Matrix inverseMatrix;
        int bitmapWidth;
        int bitmapHeight;
        int frameDuration = 15; // delay between animation frames in ms
        boolean landmarkMoved = false;
        Matrix matrixBitmap;
        float minScale = 0.1f;
        int offsetX = 0;
        int offsetY = 0;
        float values[] = new float[9];
        RectF viewRect = new RectF();
        Bitmap savedSessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        private int mActivePointerId = 1;
        private ScaleGestureDetector mScaleDetector;
        float mLastTouchX;
        float mLastTouchY;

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

        void setMatrixCenterEx(Matrix m, float width, float height) {
            m.reset();
            float scale = Math.max((float) viewWidth / width, (float) viewHeight / height);
            float dx = offsetX + (viewWidth - width * scale) / 2;
            float dy = offsetY + (viewHeight - height * scale) / 2;

            m.postScale(scale, scale);
            m.postTranslate(dx, dy);
        }

        PointF getCenterOfImage() {
            if (centerOriginal == null) centerOriginal = new PointF();
            if (f == null) f = new float[2];

            f[1] = bitmapHeight / 2f;
            f[0] = bitmapWidth / 2f;

            matrixBitmap.mapPoints(f);
            centerOriginal.set(f[0], f[1]);
            return centerOriginal;
        }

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

        float getScale() {
            matrixBitmap.getValues(values);
            float scale = (float) Math.sqrt(
                    values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] +
                            values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
            if (scale <= 0f) scale = 1.0f;
            return scale;
        }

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

        Paint blushPaint;
        Paint blushDrawPaint;
        Face face;

        Path border, border1, border2, border3;
        Paint basePaint, baseDrawPaint;
        Bitmap baseBitmap;
        Canvas baseCanvas;
        Path basePath, baseEyePathLeft, baseEyePathRight, baseMouthPath;
        int[] basePix;
        Rect faceRect;
        List<Landmark> outMouthLandmarks;
        List<Landmark> leftEyeLandmarks, rightEyeLandmarks;
        List<Landmark> leftSlimLandmarks, rightSlimLandmarks;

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
                    blushMatrix.setScale(0.45f, 0.65f, (float) leftVertList.get(1).getPosition().x +
                            (leftVertList.get(3).getPosition().x - leftVertList.get(1).getPosition().x) / 8f - leftBlushRect.left,
                            (float) leftVertList.get(3).getPosition().y +
                                    (leftVertList.get(1).getPosition().y - leftVertList.get(3).getPosition().y) / 4f - leftBlushRect.top);
                } else if (type == 2) {
                    blushMatrix.setScale(0.45f, 0.55f, (float) leftVertList.get(1).getPosition().x +
                            (leftVertList.get(3).getPosition().x - leftVertList.get(1).getPosition().x) / 4f - leftBlushRect.left,
                            (float) leftVertList.get(3).getPosition().y +
                                    (leftVertList.get(1).getPosition().y - leftVertList.get(3).getPosition().y) / 2f - leftBlushRect.top);
                } else if (type == 1) {
                    blushMatrix.setScale(0.65f, 0.5f, (float) leftVertList.get(0).getPosition().x +
                            (leftVertList.get(2).getPosition().x - leftVertList.get(0).getPosition().x) / 2f - leftBlushRect.left,
                            (float) leftVertList.get(0).getPosition().y - leftBlushRect.top);
                } else if (type == 3) {
                    blushMatrix.setScale(0.45f, 0.55f, (float) leftVertList.get(1).getPosition().x +
                            (leftVertList.get(4).getPosition().x - leftVertList.get(1).getPosition().x) / 3f - leftBlushRect.left,
                            (float) leftVertList.get(1).getPosition().y - leftBlushRect.top);
                }
            }

            leftBlushPath.transform(blushMatrix);


            blushDrawPaint = new Paint();

            leftBlushPix = new int[(int) (leftBlushRect.width() * leftBlushRect.height())];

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
                    blushMatrix2.setScale(0.45f, 0.65f, (float) rightVertList.get(1).getPosition().x -
                            ((float) (rightVertList.get(1).getPosition().x - rightVertList.get(3).getPosition().x) / 8f) - rightBlushRect.left,
                            (float) rightVertList.get(3).getPosition().y +
                                    (rightVertList.get(1).getPosition().y - rightVertList.get(3).getPosition().y) / 4f - rightBlushRect.top);
                } else if (type == 2) {
                    blushMatrix2.setScale(0.45f, 0.55f, (float) rightVertList.get(1).getPosition().x -
                            ((float) (rightVertList.get(1).getPosition().x - rightVertList.get(3).getPosition().x) / 4f) - rightBlushRect.left,
                            (float) rightVertList.get(3).getPosition().y +
                                    (rightVertList.get(1).getPosition().y - rightVertList.get(3).getPosition().y) / 2f - rightBlushRect.top);
                } else if (type == 1) {
                    blushMatrix2.setScale(0.65f, 0.5f, (float) rightVertList.get(0).getPosition().x -
                            ((float) (rightVertList.get(0).getPosition().x - rightVertList.get(2).getPosition().x) / 2f) - rightBlushRect.left,
                            (float) rightVertList.get(0).getPosition().y - rightBlushRect.top);
                } else if (type == 3) {
                    blushMatrix2.setScale(0.45f, 0.55f, (float) rightVertList.get(1).getPosition().x -
                            ((float) (rightVertList.get(1).getPosition().x - rightVertList.get(4).getPosition().x) / 3f) - rightBlushRect.left,
                            (float) rightVertList.get(1).getPosition().y - rightBlushRect.top);
                }
            }


            rightBlushPath.transform(blushMatrix2);

            rightBlushPix = new int[(int) (rightBlushRect.width() * rightBlushRect.height())];
            isBlushInit = true;
        }

        Bitmap leftBlushBitmap;
        Bitmap rightBlushBitmap;
        Canvas leftBlushCanvas;
        Canvas rightBlushCanvas;
        int[] leftBlushPix, rightBlushPix;
        Path leftBlushPath, rightBlushPath;
        Rect leftBlushRect, rightBlushRect;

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
                basePix = new int[(int) (faceRect.width() * faceRect.height())];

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

        boolean isBaseInit;
        boolean isBlushInit;

    }

    Bitmap mSourceBitmap;
    int viewWidth;
    int viewHeight;
    int[] faceRect;
}
