/*
 * Prepares a native data file without blocking the caller. The constructor keeps the Context and
 * at once starts a background task. That task makes a directory on external storage and copies the
 * sp1.dat asset into the app's external files directory if it is not already there. It then stores
 * the resulting path in the static MainEditingActivity.mDatFilePath and passes that path to
 * BeautyJNI.initNativeClass. The copy has to finish before the native init, so both run in order
 * within the one task.
 */
package com.elvalia.beautylib;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import makeup.face.beautycamera.photoeditor.R;

public class BeautyLoader {

    /**
     * Holds the most recent IOException from copying the asset; written only in copyAssets.
     */
    private IOException copyError;
    Context context;

    public BeautyLoader(Context context)
    {
        this.context = context;
        BackgroundTask bgTask = new BackgroundTask();
        bgTask.execute();
    }

    private void makeBeautyDir()
    {
        // The string resource is appended to the storage root with no separator added, so it has
        // to begin with one.
        File direct = new File(Environment.getExternalStorageDirectory().toString() + context.getString(R.string.directory));
        if (!direct.exists()) {
            direct.mkdirs();
        }
    }

    /**
     * Returns the absolute path of sp1.dat in every case, including when the asset list cannot be
     * read or the copy fails, so the path alone does not show that the file exists.
     */
    private String copyAssets() throws Throwable {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        File destFile;
        // Any earlier sp.dat is deleted before sp1.dat is checked.
        File f = new File(context.getExternalFilesDir(null), "sp.dat");
        if (f.exists()) {
            f.delete();
        }
        destFile = new File(context.getExternalFilesDir(null), "sp1.dat");

        // An existing sp1.dat is kept as is, so the asset is copied at most once until that file
        // is removed.
        if(!destFile.exists()) {
            try {
                files = assetManager.list("");
            } catch (IOException e) {
                Log.e("tag", "Failed to get asset file list.", e);
            }
            if(files == null)
            {
                return destFile.getAbsolutePath();
            }
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                // Only the root-level asset named sp1.dat is copied; every other entry is skipped.
                if(!filename.equals("sp1.dat"))
                    continue;
                try {
                    in = assetManager.open(filename);
                    if (!destFile.exists()) {
                        out = new FileOutputStream(destFile);
                        copyFile(in, out);
                    }
                } catch (IOException e) {
                    copyError = e;
                    Log.e("tag", "Failed to copy asset file: " + filename, copyError);
                    // a partly written copy is removed, so the next launch copies the model again
                    destFile.delete();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return destFile.getAbsolutePath();
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; a 2500-byte asset is written as 1024,
        // 1024 and 452 bytes.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private class BackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            makeBeautyDir();
            // copyAssets declares Throwable; catching it here lets initNativeClass still run,
            // using whatever value mDatFilePath held before.
            try {
                MainEditingActivity.mDatFilePath = copyAssets();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            BeautyJNI.initNativeClass(MainEditingActivity.mDatFilePath);
            return null;
        }
    }
}
