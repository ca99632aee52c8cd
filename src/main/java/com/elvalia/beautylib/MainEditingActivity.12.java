package com.elvalia.beautylib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import makeup.face.beautycamera.photoeditor.R;
import makeup.facebeauty.camera.photo.filters.mainAct.BaseActivity;

public class MainEditingActivity extends BaseActivity
{
    BeautyView mBeautyView;
    public String mPathShareImage;
    ProgressDialog progressDialog, mAcneDialog;

    boolean isAcneDetecting = false;

    public enum BEAUTY_MODE
    {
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

    Activity activity = MainEditingActivity.this;
    String oldSavedFileName;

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

    boolean reloadProgressAcne = false;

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

    Uri savedImageUri;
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

    private class saveImageTaskMaking extends AsyncTask<String, String, Exception>
    {
        Bitmap bitmap2;
        public saveImageTaskMaking(Bitmap bitmap1)
        {
            super();
            this.bitmap2 = bitmap1;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Exception doInBackground(String... strings)
        {
            Bitmap bitmap = bitmap2;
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

    private class saveImageTaskMakingBack extends AsyncTask<String, String, Exception>
    {
        Bitmap bitmap2;
        public saveImageTaskMakingBack(Bitmap bitmap1)
        {
            super();
            this.bitmap2 = bitmap1;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Exception doInBackground(String... strings)
        {
            Bitmap bitmap = bitmap2;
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

    int selectedBaseColorIndex;
    int[] faceRect;

}
