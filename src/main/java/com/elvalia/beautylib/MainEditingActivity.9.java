package com.elvalia.beautylib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import java.util.List;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity {

  private Context context;
  BeautyView mBeautyView;


  public class BeautyView extends View {

    class PointLip {
      float x, y;
      float dx, dy;

      @Override public String toString() {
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

    // eye color
    Rect leftRectColor, rightRectColor;
    int eyeRadius;
    Rect leftMaskRect, rightMaskRect;
    Bitmap eyeColorBitmapLeft, eyeColorBitmapRight;
    Bitmap eyeContactMask;
    int[] eyeContactMaskPix;
    Bitmap eyeContact;
    boolean isFirstTime = true;
    android.graphics.Point pupilLeft = null;
    android.graphics.Point pupilRight = null;
    boolean isEyeColorInit;
    Path leftEyePath, rightEyePath;


    List<Landmark> leftEyeLandmarks, rightEyeLandmarks, inMouthLandmarks, outMouthLandmarks;


    // lip gloss
    boolean isLipInit;
    Bitmap lipMaskBitmap;
    Rect lipRect;
    Paint innerLipPaint, outerLipPaint, lipDrawPaint;

    Path inLipPath, outLipPath;
    Canvas lipCanvas;
    int[] lipPixels;

    // teeth whitening
    Rect teethRect;
    Bitmap teethBitmap;
    Paint teethDrawPaint;
    boolean isTeethInit;


    Bitmap savedSessionBitmap;

    public BeautyView(Context context) {
      super(context);
      savedSessionBitmap = mSourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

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

    public void initLip() {
      if (outMouthLandmarks == null || outMouthLandmarks.size() == 0) return;

      outLipPath = BeautyEditorHelper.drawPath(outMouthLandmarks);
      if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) return;
      inLipPath = BeautyEditorHelper.drawPath(inMouthLandmarks);


      for (int i = outMouthLandmarks.size() - 2; i < outMouthLandmarks.size(); i++) {
        if (i >= 0) {
          PointLip p = new PointLip();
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
        PointLip p1 = new PointLip();
        p1.x = outMouthLandmarks.get(i).getPosition().x;
        p1.y = outMouthLandmarks.get(i).getPosition().y;
        if (first) {
          first = false;
          outLipPath.moveTo(p1.x, p1.y);
        } else {
          PointLip p2 = new PointLip();
          p2.x = outMouthLandmarks.get(i - 1).getPosition().x;
          p2.y = outMouthLandmarks.get(i - 1).getPosition().y;
          outLipPath.cubicTo(p2.x + p2.dx, p2.y + p2.dy, p1.x - p1.dx, p1.y - p1.dy, p1.x, p1.y);
        }
      }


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

    public void initTeeth() {
      if (inMouthLandmarks == null || inMouthLandmarks.size() == 0) return;

      Path tPath = BeautyEditorHelper.drawPath(inMouthLandmarks);

      for (int i = inMouthLandmarks.size() - 2; i < inMouthLandmarks.size(); i++) {
        if (i >= 0) {
          PointLip p = new PointLip();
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
            pp.dx = (pp.x - pp.x) / 3.0f;
            pp.dy = (pp.y - pp.y) / 3.0f;
          } else {
            PointLip np = new PointLip();
            PointLip pp = new PointLip();
            np.x = inMouthLandmarks.get(i + 1).getPosition().x;
            np.y = inMouthLandmarks.get(i + 1).getPosition().y;
            pp.x = inMouthLandmarks.get(i - 1).getPosition().x;
            pp.y = inMouthLandmarks.get(i - 1).getPosition().y;
            pp.dx = (np.x - pp.x) / 3.0f;
            pp.dy = (np.y - pp.y) / 3.0f;
          }
        }
      }

      // Join consecutive landmarks with cubic segments
      boolean first = true;
      for (int i = 0; i < inMouthLandmarks.size(); i++) {
        PointLip p1 = new PointLip();
        p1.x = inMouthLandmarks.get(i).getPosition().x;
        p1.y = inMouthLandmarks.get(i).getPosition().y;
        if (first) {
          first = false;
          tPath.moveTo(p1.x, p1.y);
        } else {
          PointLip p2 = new PointLip();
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
      BeautyEditorHelper.colorBlendTeeth(lipSourcePixels, lipDrawPixels);
      teethBitmap.setPixels(lipDrawPixels, 0, teethRect.width(), 0, 0, teethRect.width(),
          teethRect.height());
      isTeethInit = true;
    }
  }
}
