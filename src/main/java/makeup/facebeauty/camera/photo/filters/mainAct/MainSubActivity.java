/*
 * Lets a subclass screen get a photo from the camera, the gallery, a crop result or an incoming
 * EDIT/SEND intent, and passes it to startShaderActivity. The photo goes into an ImageLoader, and
 * onActivityResult also sets the shared selectImageMode field. On API 23 and later, photo and
 * gallery launches first check storage write permission. When that permission is missing, the
 * permission request reuses the launch request code, and onRequestPermissionsResult picks the
 * action back up by code range: 50–99 camera, 100–199 gallery, 112/114/115/116 collage. onCreate
 * reads the layout, toolbar and showcase resources from the abstract getters that subclasses
 * supply.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

import makeup.facebeauty.camera.photo.filters.R;
import makeup.facebeauty.camera.photo.filters.imagesavelibApp.ImageLoader;
import makeup.facebeauty.camera.photo.filters.supportApp.BitmapResizerApp;
import makeup.facebeauty.camera.photo.filters.supportApp.CommonLibrary;
import makeup.facebeauty.camera.photo.filters.utilsApp.Utility;

@SuppressLint("NewApi")
public abstract class MainSubActivity extends BaseActivity {
    /**
     * 115 and 116 are the pick variants of the collage codes; openCollage chooses them from its
     * flags and onRequestPermissionsResult maps them back.
     */
    public static final int REQUEST_WRITE_STORAGE_SCRAPBOOK = 115;
    public static final int REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR = 116;
    private static final String TAG = MainSubActivity.class.getSimpleName();
    /**
     * activity, context and thisActivity all point at this instance, and the permission and dialog
     * calls below use them interchangeably.
     */
    public Activity activity = this;
    public Context context = this;
    public ImageLoader imageLoader;
    /**
     * Holds the request code that produced the current image. It starts at 102 and
     * onActivityResult overwrites it, e.g. to 104 for camera code 57.
     */
    public int selectImageMode = 102;
    /**
     * Set by the first back press when double-back exit is on, and cleared by mRunnable after 2000
     * ms.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Set at the start of each onActivityResult and cleared again in onStart.
     */
    boolean isOnActivityResult = false;
    Activity thisActivity = this;
    private Handler mHandler;
    /**
     * Last file path resolved from a crop result (110) or a camera result (55).
     */
    private String path;
    private Uri selectedImage;
    /**
     * onBackPressed posts this with a 2000 ms delay so the double-back window closes again.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            doubleBackToExitPressedOnce = false;
        }
    };

    /**
     * Subclass hooks: onCreate uses the layout, toolbar and showcase getters, and onActivityResult
     * and fileSizeAlertDialogBuilder call startShaderActivity once an image path is set.
     */
    protected abstract int getAdViewId();

    protected abstract int galleryFragmentContainerId();

    protected abstract int getShowCaseImageViewId();

    protected abstract int[] getShowCaseImageArray();

    protected abstract boolean isShowCaseActive();

    public abstract void mOnClickCall(View view);

    protected abstract void startShaderActivity();

    protected abstract int getToolbarId();

    protected abstract int getLayoutResourceId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, because Android throws if
        // a feature is requested later; so this runs ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        context = this;

        // The stored is_premium flag is read only when a subclass makes checkPremium return true.
        // The current static value is the default, so a missing key leaves it unchanged.
        if (checkPremium()) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            CommonLibrary.purchased = sp.getBoolean("is_premium", CommonLibrary.purchased);
            Log.e(TAG, "is purchased ? " + CommonLibrary.purchased);
        }

        initImageLoader();

        if (interceptIntent()) {
            Intent intent = getIntent();
            final String action = intent.getAction();
            // An EDIT or SEND intent is read only on a fresh start with no saved state, so a
            // recreated activity does not import the same image again.
            if (savedInstanceState == null && (Intent.ACTION_EDIT.equals(action)
                    || Intent.ACTION_SEND.equals(action))) {

                if (imageLoader != null) {
                    imageLoader.getImageFromIntent(intent);
                }
            }
        }


        setContentView(getLayoutResourceId());

        // Toolbar setup needs both addActionBar() and API 13 or later; otherwise the toolbar is
        // left exactly as laid out.
        boolean addActionBar = addActionBar() && Build.VERSION.SDK_INT >= 13;

        if (addActionBar) {
            Toolbar toolbar = (Toolbar) findViewById(getToolbarId());
            if (toolbar != null) {
                // The support action bar is only used when the appcompat menu classes are present
                try {
                    Class.forName("android.support.v7.view.menu.MenuBuilder");
                } catch (ClassNotFoundException cne) {
                    Log.e(TAG, "addSupportActionBar " + cne.toString());
                    addActionBar = false;
                }
                Log.e(TAG, "addSupportActionBar " + addActionBar);
                if (addActionBar) {
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                } else {
                    // Without the support menu classes the toolbar is hidden instead of installed.
                    toolbar.setVisibility(View.GONE);
                }
            }
        }
        // Advances a stored showcase counter on each create, and the remainder against the array
        // length gives the slot. For example, a stored 7 with 3 images gives index 1 and stores 8.
        // An empty array would throw ArithmeticException from the modulo.
        if (isShowCaseActive()) {
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);

            int showcaseIndex = mPref.getInt("colmir_show_case_index", 0);
            int arrayIndex = showcaseIndex % getShowCaseImageArray().length;
            SharedPreferences.Editor editor = mPref.edit();
            editor.putInt("colmir_show_case_index", showcaseIndex + 1);
            editor.commit();
        }


    }

    /**
     * Defaults that subclasses may override: premium lookup off, double-back exit off, action bar
     * on, intent intercept on.
     */
    public boolean checkPremium() {
        return false;
    }

    public boolean checkDoubleClickWhenExit() {
        return false;
    }

    public boolean addActionBar() {
        return true;
    }

    public boolean interceptIntent() {
        return true;
    }


    /**
     * Creates the loader and routes its file-size callback to fileSizeAlertDialogBuilder;
     * onActivityResult calls this again if the loader is null.
     */
    public void initImageLoader() {
        imageLoader = new ImageLoader(this);
        imageLoader.setListener(new ImageLoader.ImageLoaded() {
            @Override
            public void callFileSizeAlertDialogBuilder() {
                fileSizeAlertDialogBuilder();
            }
        });
    }

    public String getAdMessage() {
        return "PHOTO_ACTIVITY";
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isOnActivityResult) {
            isOnActivityResult = false;
        } else {
            isOnActivityResult = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // Closes the loader's cursor before the base class tears the activity down.
        if (imageLoader != null) {
            imageLoader.closeCursor();
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Marks that a result arrived. It then makes sure a loader exists, because the branches
        // below write into it.
        super.onActivityResult(requestCode, resultCode, i);
        isOnActivityResult = true;

        if (imageLoader == null) {
            initImageLoader();
        }

        // Code 101 is tested on its own. None of the branches in the chain below match it, so it
        // also reaches the final else.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 101;

                imageLoader.getImageFromIntent(i);
            }
        }
        // For codes 102–109 and 111, RESULT_OK sets the mode to the code and lets the loader read
        // the image from the returned intent. A cancel leaves the mode unchanged.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 102;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 103;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 104;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 105) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 105;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 106) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 106;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 107) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 107;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 108) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 108;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 109) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 109;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 111;
                imageLoader.getImageFromIntent(i);
            }
        } else if (requestCode == 110) {
            // For the crop result the mode is set to 106 first, so a cancel leaves 106.
            // startShaderActivity runs whether or not the result is OK, unless no crop file is
            // found.
            selectImageMode = 106;
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 110;
                // The path is taken from the result_path extra if present, else from the fixed
                // crop path. If that file is missing, the crop path is tried again; if it is also
                // missing, the method returns without starting the shader.
                String filePath = null;
                if (i != null) {
                    filePath = i.getStringExtra("result_path");
                }
                path = getCropPath();
                if (filePath != null) {
                    path = filePath;
                }

                File file = new File(path);
                if (file.exists()) {
                    imageLoader.selectedCropPath = path;
                } else {
                    path = getCropPath();
                    file = new File(path);
                    if (file.exists()) {
                        imageLoader.selectedCropPath = path;
                    } else {
                        return;
                    }
                }

            }

            startShaderActivity();

        } else if (requestCode == 51) {
            // Camera codes read back the fixed pic.jpg file that takePhoto passed as EXTRA_OUTPUT.
            // decodeFileSize checks it against the maxSizeForDimension bound, and only a non-null
            // Point starts the shader activity. Code 51 leaves the mode unchanged.
            if (resultCode == Activity.RESULT_OK) {
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 56) {
            if (resultCode == Activity.RESULT_OK) {
                selectedImage = getImageUri();
                // Like 51, code 56 leaves selectImageMode unchanged.
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 55) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 55 only records the capture path and starts nothing.
                path = getImageUri().getPath();
            }
        } else if (requestCode == 57) {
            if (resultCode == Activity.RESULT_OK) {
                // Code 57 reports itself as mode 104 rather than 57.
                selectImageMode = 104;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 54) {
            if (resultCode == Activity.RESULT_OK) {
                // Codes 52, 53, 54, 58 and 59 each store their own code as the mode.
                selectImageMode = 54;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 53) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 53;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 52) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 52;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 59) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 59;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else if (requestCode == 58) {
            if (resultCode == Activity.RESULT_OK) {
                selectImageMode = 58;
                selectedImage = getImageUri();
                imageLoader.selectedImagePath = selectedImage.getPath();

                if (imageLoader.selectedImagePath != null) {
                    Point max = BitmapResizerApp.decodeFileSize(
                            new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
                    if (max != null) {
                        startShaderActivity();
                    }
                }
            }
        } else {
            // Any other code, e.g. 60, goes to CommonLibrary.isAppPro.
            CommonLibrary.isAppPro(this);
        }
    }

    /**
     * Called through the loader's callback. It decodes the selected file's bounded size and then
     * starts the shader activity.
     */
    private void fileSizeAlertDialogBuilder() {
        Point max = BitmapResizerApp.decodeFileSize(new File(imageLoader.selectedImagePath), Utility.maxSizeForDimension(context, 1, 1500.0F));
        if (max != null && max.x == -1) {
            startShaderActivity();
        } else {
            startShaderActivity();
        }
    }

    private Uri getImageUri() {
        // Fixed capture location at the external storage root. takePhoto hands it to the camera
        // and the 5x result branches read it back, so each capture replaces the last.
        return Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "pic.jpg"));
    }

    @Override
    public void onBackPressed() {
        // With double-back off, one press finishes. With it on, the first press shows a toast and
        // opens a 2000 ms window, and only a second press inside that window finishes.
        if (!checkDoubleClickWhenExit()) {
            finish();
        } else {
            if (doubleBackToExitPressedOnce) {
                finish();
            } else {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, R.string.save_image_lib_press_back, Toast.LENGTH_SHORT).show();
                // A new Handler is made on each first press, and mRunnable clears the flag when
                // the delay ends.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 2000);
            }
        }
    }

    public void takePhoto(int requestCode) {
        // On API 23 and later a missing permission ends the call here. checkPermission has already
        // asked using this same code, and onRequestPermissionsResult calls takePhoto again for
        // codes 50–99 once the grant succeeds.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permission = checkPermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission) {
                return;
            }
        }


        try {
            Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is told to write to the fixed pic.jpg Uri, which the result branches then
            // read.
            in.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
            startActivityForResult(in, requestCode);
            overridePendingTransition(R.anim.anim_slide_in_up,
                    R.anim.anim_slide_out_up);

        } catch (Exception e) {
            // Any exception while launching, such as no camera app being available, shows a toast
            // instead.
            Toast.makeText(getApplicationContext(), getString(R.string.photo_activity_no_camera), Toast.LENGTH_SHORT).show();
        }
    }

    private String getCropPath() {
        // No separators are added here, so the directory and crop file name strings must carry
        // their own.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.directory) + getString(R.string.crop_file_name);
    }

    public void openGallery(int requestCode) {

        // Same permission gate as takePhoto; onRequestPermissionsResult reopens the gallery for
        // codes 100–199.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permission = checkPermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission) {
                return;
            }
        }

        try {

            // Picks from external image media; the result returns through the matching gallery
            // branch of onActivityResult.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {

            Toast.makeText(context, getString(R.string.save_image_lib_no_gallery), Toast.LENGTH_SHORT).show();
        }
    }

    public void openCollage(boolean isHorizontal, boolean isPick, boolean isFromPermission) {
        // Maps the flags to a code: horizontal pick 116, vertical pick 115, horizontal non-pick
        // 114, otherwise 112. onRequestPermissionsResult inverts this mapping.
        int requestCode = 112;
        if (isHorizontal && isPick) {
            requestCode = REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR;
        }
        if (!isHorizontal && isPick) {
            requestCode = REQUEST_WRITE_STORAGE_SCRAPBOOK;
        }
        if (isHorizontal && !isPick) {
            requestCode = 114;
        }
        // Only the permission check follows. When it fails, the request is made with the collage
        // code.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permission = checkPermission(requestCode);
            Log.e(TAG, "permission = " + permission);
            if (!permission) {
                return;
            }
        }

    }

    boolean isRequestSelectPicture(int requestCode) {
        // Select-picture codes are 100–199, e.g. 102; take-picture codes are 50–99, e.g. 57.
        return requestCode < 200 && requestCode >= 100;
    }

    boolean isRequestTakePicture(int requestCode) {
        return requestCode < 100 && requestCode >= 50;
    }

    public boolean checkPermission(int requestCode) {
        // Returns true only when storage write permission is held. Otherwise it either shows the
        // rationale dialog, which requests the permission on OK, or requests it directly. Both
        // paths return false, so the caller stops and resumes from onRequestPermissionsResult with
        // the same code.
        int hasWriteStoragePermission = ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteStoragePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, "shouldShowRequestPermissionRationale");
                educateUser(requestCode);
                return false;
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(thisActivity, permissions, requestCode);
                return false;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Collage codes fall inside the select-picture range, so they are handled first
        if (requestCode == 112 || requestCode == 114 || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR) {
            // Rebuilds the openCollage flags from the code: 114 and 116 are horizontal, 115 and
            // 116 are pick. For example, 115 gives a vertical pick.
            boolean isHorizontal = false;
            if (requestCode == 114 || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR) {
                isHorizontal = true;
            }
            boolean isPick = false;
            if (requestCode ==
                    REQUEST_WRITE_STORAGE_SCRAPBOOK_BLUR || requestCode == REQUEST_WRITE_STORAGE_SCRAPBOOK) {
                isPick = true;
            }
            // Only the first grant result is checked, since one permission is requested; a denial
            // ends silently.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCollage(isHorizontal, isPick, false);
            }

            return;
        }

        // Codes outside 50–199 that are not collage codes are ignored.
        if (isRequestSelectPicture(requestCode)) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openGallery(requestCode);
            }
        } else if (isRequestTakePicture(requestCode)) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto(requestCode);
            }
        }

    }

    public void educateUser(final int requestId) {
        // The dialog cannot be dismissed and offers only OK. OK requests the permission with the
        // original code, so the flow continues in onRequestPermissionsResult.
        new AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.permission_education_title)
                .setMessage(R.string.permission_education_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }).show();
    }


}
