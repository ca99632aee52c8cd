/*
 * Shows saved photos from the app folder on external storage in a three-column grid, with a
 * selection mode for deleting them. bindView does all the setup: it fills the shared static list
 * GlobalsApp.IMAGEALLARY through getImage and fetchImage, and sorts it into descending order. It
 * then builds a fresh adapter over the list with a map of per-position flags, and the adapter
 * shares that map and the view-mode flag with this activity. The close button resets them, and the
 * delete button removes marked files and calls bindView again to reload from disk.
 */
package makeup.facebeauty.camera.photo.filters.mainAct;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import makeup.facebeauty.camera.photo.filters.R;
import makeup.facebeauty.camera.photo.filters.adpt.NewCreationAdapter;
import makeup.facebeauty.camera.photo.filters.customAppView.CustomTextView;
import makeup.facebeauty.camera.photo.filters.supportApp.GlobalsApp;

public class MyCreationPhotosActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final int MY_REQUEST_CODE = 5;
    public FloatingActionButton mFabDelete;
    public ImageView mIvClose;
    CustomTextView mNoImage;
    private NewCreationAdapter mAdapter;
    private RecyclerView mPhotoGrid;
    /**
     * Maps each position to a flag, where true means not selected; bindView and the close button
     * reset every entry to true.
     */
    private HashMap<Integer, Boolean> isClicked = new HashMap<>();
    private boolean VIEW_MODE;
    /**
     * List size when the adapter was built; every loop over isClicked uses it as its bound.
     */
    private int itemCount;
    private ImageView icBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        AdView mAdView = (AdView) findViewById(R.id.adView);
        loadBannerAds(mAdView);
        bindView();
    }

    private void bindView() {
        VIEW_MODE = true;
        mNoImage = (CustomTextView) findViewById(R.id.novideoimage);
        icBack = (ImageView) findViewById(R.id.icBack);
        mIvClose = (ImageView) findViewById(R.id.mIvClose);
        mFabDelete = (FloatingActionButton) findViewById(R.id.mFabDelete);
        icBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mIvClose.setVisibility(View.INVISIBLE);
        mFabDelete.hide();

        mPhotoGrid = (RecyclerView) findViewById(R.id.photosGridView);

        getImage();
        // Chooses between the empty-state text and the grid using the list size after loading.
        if (GlobalsApp.IMAGEALLARY.size() > 0) {
            mNoImage.setVisibility(View.GONE);
            mPhotoGrid.setVisibility(View.VISIBLE);
        } else {
            mNoImage.setVisibility(View.VISIBLE);
            mPhotoGrid.setVisibility(View.GONE);
        }

        // Sorting then reversing gives the paths in descending string order.
        Collections.sort(GlobalsApp.IMAGEALLARY);
        Collections.reverse(GlobalsApp.IMAGEALLARY);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3, android.support.v7.widget.LinearLayoutManager.VERTICAL, false);
        mPhotoGrid.setLayoutManager(mLayoutManager);

        itemCount = GlobalsApp.IMAGEALLARY.size();

        for (int i = 0; i < itemCount; i++) {
            isClicked.put(i, true);
        }

        mAdapter = new NewCreationAdapter(MyCreationPhotosActivity.this, GlobalsApp.IMAGEALLARY, VIEW_MODE, isClicked);
        mPhotoGrid.setAdapter(mAdapter);


        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Leaves selection mode: the activity and adapter flags both return to view mode
                // and all marks are cleared before the grid redraws.
                VIEW_MODE = true;
                mAdapter.VIEW_MODE = true;
                mIvClose.setVisibility(View.INVISIBLE);
                mFabDelete.hide();
                for (int j = 0; j < itemCount; j++) {
                    isClicked.put(j, true);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mFabDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Entries marked false are the selected ones to delete
                for (int i = 0; i < itemCount; i++) {
                    if (!isClicked.get(i)) {
                        File del = new File(GlobalsApp.IMAGEALLARY.get(i));
                        del.delete();
                    }
                }
                // Rebinding reloads the folder, so deleted files drop out and the map, adapter and
                // listeners are all rebuilt.
                bindView();
            }
        });
    }

    private void getImage() {
        // Before API 23 reading needs no runtime grant. Otherwise an ungranted permission is
        // requested with code 0, and the list keeps its previous contents until the grant leads to
        // another bindView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fetchImage();
            } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            }
        } else {
            fetchImage();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                // getImage asks with code 0: once granted, the screen is bound again with the photos
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    bindView();
                break;
            case MY_REQUEST_CODE:
                // While the permission is still not held after a refusal, it is requested again
                // with the same code.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    fetchImage();
                else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_REQUEST_CODE);
                }
                break;
        }
    }

    private void fetchImage() {
        // The shared list is emptied and then refilled by listAllImages from the app folder under
        // external storage.
        GlobalsApp.IMAGEALLARY.clear();
        Collections.reverse(GlobalsApp.IMAGEALLARY);
        GlobalsApp.listAllImages(new File(Environment.getExternalStorageDirectory().getPath() + getString(R.string.app_folder) + "/"));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

    }
}
