package com.elvalia.beautylib;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import com.elvalia.lyrebirdlibrary.Face;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {

    BeautyView mBeautyView;

    int selectedLipColorIndex = 0;
    int selectedEyeColorIndex = 0;
    int selectedBlushColorIndex = 0;

    ProgressDialog progressDialog;

    boolean isMouthOpen = true;

    public class BeautyView extends View {
        Bitmap dstBitmapSmooth;
        Bitmap dstBitmapBeauty;
        Bitmap baseBitmap;
        Bitmap acneSessionBitmap;
        Bitmap acneSessionBitmap2;
        Bitmap detailBitmapSmooth;
        Bitmap detailBitmapBeauty;
        Bitmap detailBitmapAcne;
        Rect faceRect;
        Path basePath;
        Paint basePaint;
        Paint baseDrawPaint;
        int[] basePix;
        Canvas baseCanvas;
        Matrix inverseMatrix;
        Paint acnePaint;
        Paint blushPaint;
        Paint blushDrawPaint;
        Bitmap leftEyeBag;
        Face face;

        Bitmap leftBlushBitmap;
        Canvas leftBlushCanvas;
        Rect leftBlushRect;
        int[] leftBlushPix;
        Path leftBlushPath;

        Rect leftDrawRect;
        Rect leftMaskRect;
        Bitmap eyeColorBitmapLeft;
        Bitmap eyeColorBitmapRight;

        Rect leftRectColor;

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
        int eyeRadius;
        Bitmap eyeContactMask;
        Bitmap eyeContact;
        int[] eyeContactMaskPix;
        Canvas eyeContactCanvas;
        SparseArray<CircleArea> mCirclePointer;
        int circleRadius;
        Runnable animator;
        FieldWarpFilter fwf;
        Path border, border1, border2, border3;
        Path inLipPath;
        Paint innerLipPaint;
    }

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

    private class CircleArea {
        int radius;
        int centerX;
        int centerY;
        int xPos;
        int yPos;
        int paintColor;
        int id;

        CircleArea(int centerX, int centerY, int radius, int xPos, int yPos, int paintColor, int id) {
            this.radius = radius;
            this.centerX = centerX;
            this.centerY = centerY;
            this.xPos = xPos;
            this.yPos = yPos;
            this.paintColor = paintColor;
            this.id = id;
        }
    }

}
