/*
 * Shows one person's media in swipeable tabs. If the launching intent carries an album parcel,
 * there is a single Photos page with the tab strip hidden; otherwise there are Albums, Photos and
 * Videos pages. The page fragments report selection counts back through the listener callbacks,
 * which open or close a separate contextual action mode for photos and for videos. Each mode's
 * download button checks storage permission and sends the selected ids to the DownloadJob service.
 * Tapping an album starts a new instance of this activity in single-album mode, and tapping a
 * video either plays it or resolves its URL first.
 */
package easy.facebook.downloader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.facebook.downloader.apidownload.models.AlbumDetails;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import easy.facebook.downloader.adapter.PhotoListAdapter;
import easy.facebook.downloader.adapter.VideoListAdapter;
import easy.facebook.downloader.model.ParcableAlbumDetails;
import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class UserVideoPhotoTabActivity extends BaseActivity implements PhotosListFragment.OnPhotoFragmentInteractionListener,
        AlbumsByUserFragment.OnAlbumInteractionListener, VideosByUserFragment.OnVideoFragmentInteractionListener {
    public static final String USER_ID_KEY = "user_id";
    public static final String USER_NAME_KEY = "user_name";
    /**
     * Both come from intent extras and may be null; an empty userName makes the title fall back to
     * "Your Photos".
     */
    private String uid, userName;
    private TabLayout mTab;
    /**
     * The photo and the video selection modes are tracked separately; each click handler clears
     * the other one's reference before acting.
     */
    ActionMode mActionMode,mActionModeVideo;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    static final int PERMISSION_REQUEST_WRITE_STORAGE = 112;
    /**
     * Non-null only when launched from onAlbumClicked; it switches setupViewPager to the
     * single-page album layout.
     */
    private ParcableAlbumDetails album;
    boolean isOpeningPagePhotos = false;
    boolean isOpeningGroup = false;
    private ViewPager mViewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView because a theme set after
        // the layout is inflated has no effect on it.
        if (AppPreferences.getTheme().equals("0")) {
            Utils.enableSystemTranslucentStatusBar(this, false);
        }
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_video_photo_tab);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        // Missing boolean extras default to false, so a plain launch shows the person's own
        // albums, photos and videos.
        if (getIntent() != null) {
            uid = getIntent().getStringExtra(USER_ID_KEY);
            userName = getIntent().getStringExtra(USER_NAME_KEY);
            album = getIntent().getParcelableExtra("album_key");
            isOpeningPagePhotos = getIntent().getBooleanExtra("opening_photo_page", false);
            isOpeningGroup = getIntent().getBooleanExtra("opening_photo_group", false);
        }
        // A subtitle is set only when there is a user name and the album has a non-empty title.
        if (!TextUtils.isEmpty(userName)) {
            getSupportActionBar().setTitle(userName);
            if (album !=null && !TextUtils.isEmpty(album.getTitle())) {
                getSupportActionBar().setSubtitle(album.getTitle());
            }
        }else {
            getSupportActionBar().setTitle("Your Photos");
        }

        mViewPager = findViewById(R.id.viewpager);
        progressBar = findViewById(R.id.progressBar);
        // The adapter must be attached before setupWithViewPager, because the tabs are built from
        // the adapter's page titles.
        setupViewPager(mViewPager);
        mTab = findViewById(R.id.result_tabs);
        mTab.setupWithViewPager(mViewPager);
        // In album mode there is only one page, so the tab strip would add nothing.
        mTab.setVisibility(album !=null ? View.GONE : View.VISIBLE);
        // Increments the open counter stored under ".userprofile" and passes the new count,
        // together with 4, to showInterAds.
        AppPreferences.increaseOpenApps(".userprofile");
        if(HQApplication.isShowAds)
            showInterAds(AppPreferences.getCountOpenApps(".userprofile"),4);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The home arrow simply closes this activity, returning to whatever screen launched it.
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The order of the addFragment calls sets the tab order: Albums, then Photos, then Videos.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        if (album != null) {
            adapter.addFragment(PhotosListFragment.newAlbumInstance(album, userName), getString(R.string.photos));
        }else {
            adapter.addFragment(AlbumsByUserFragment.new_instance(uid, userName, isOpeningPagePhotos, isOpeningGroup), "Albums");
            adapter.addFragment(PhotosListFragment.new_instance(uid, userName, isOpeningPagePhotos, isOpeningGroup), getString(R.string.photos));
            adapter.addFragment(VideosByUserFragment.newInstance(uid, userName, isOpeningPagePhotos, isOpeningGroup), getString(R.string.videos));
        }
        viewPager.setAdapter(adapter);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public void onPhotoFragmentInteraction(String photoDetailsStr) {
    }

    @Override
    public void onPhotoClicked(int num, PhotoListAdapter adapter) {
        mActionModeVideo = null;
        // num is the adapter's current selection count. The first selection starts the mode and a
        // count of zero finishes it. Otherwise only the title changes, e.g. selecting a third
        // photo shows "3 Selected".
        if (num > 0
                && mActionMode == null) {
            mActionMode = startSupportActionMode(new Toolbar_ActionMode_Callback(adapter, this));
        } else if (num == 0) {
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
        }
        if (mActionMode != null) {
            mActionMode.setTitle(String.valueOf(adapter.getSelectedNum())
                    + " Selected");
        }
    }

    @Override
    public void onActionModeCancelled() {
        mActionMode = null;
    }

    @Override
    public void onAlbumClicked(AlbumDetails album, String userName) {
        // The album is repacked as a parcelable, so the new activity sees a non-null album and
        // builds only the Photos page.
        ParcableAlbumDetails parcableAlbumDetails = new ParcableAlbumDetails(album.getId(),album.getThumbnail(),album.getTitle(),album.getLink());
        Intent intent= new Intent(this, UserVideoPhotoTabActivity.class);
        intent.putExtra("album_key", parcableAlbumDetails);
        intent.putExtra(UserVideoPhotoTabActivity.USER_NAME_KEY, userName);
        startActivity(intent);
    }

    @Override
    public void onVideoFragmentInteraction(VideoDetailsData video, String userName) {
        // The HD source is used first. Without it, a video id starts an async lookup that takes
        // the id and the user name. A plain video URL is the last choice. A null video, or one
        // with all three fields empty, is ignored.
        if (video!=null && !TextUtils.isEmpty(video.getHd_src())) {
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("video_url_key", video.getHd_src());
            startActivity(intent);
        }else if(video!=null && !TextUtils.isEmpty(video.getId())) {
            Utils.executeAsyncTask(new BaseActivity.GetVideoUrlTask(), new String[]{video.getId(), userName});
        }else if (video!=null && !TextUtils.isEmpty(video.getVideoUrl())){
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("video_url_key", video.getVideoUrl());
            startActivity(intent);
        }
    }

    @Override
    public void onVideoClicked(int num, VideoListAdapter adapter) {
        mActionMode = null;
        if (num > 0
                && mActionModeVideo == null) {
            mActionModeVideo = startSupportActionMode(new Toolbar_ActionMode_Video_Callback(adapter,this));
        } else if (num == 0) {
            if (mActionModeVideo != null) {
                mActionModeVideo.finish();
                mActionModeVideo = null;
            }
        }
        if (mActionModeVideo != null) {
            mActionModeVideo.setTitle(String.valueOf(adapter.getSelectedNum())
                    + " Selected");
        }
    }

    @Override
    public void onActionModeVideoCancelled() {
        mActionModeVideo = null;
    }

    /**
     * Holds the activity through a weak reference, so this callback does not keep a finished
     * activity in memory.
     */
    public class Toolbar_ActionMode_Video_Callback implements ActionMode.Callback {
        private VideoListAdapter videoAdapter;
        private WeakReference<Activity> activityReference;

        public Toolbar_ActionMode_Video_Callback(VideoListAdapter adapter,Activity activity) {
            videoAdapter = adapter;
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.main_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The download item is forced into the bar itself rather than the overflow menu.
            menu.findItem(R.id.ic_download).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id_item = item.getItemId();
            // If permission is missing, checkWriteStoragePermission starts the prompt and returns
            // false, so nothing is sent and the user must tap again after granting. Finishing the
            // mode after sending triggers onDestroyActionMode, which clears the selection.
            if (id_item == R.id.ic_download) {
                if (checkWriteStoragePermission()) {
                    if (videoAdapter.getSelectedNum() > 0) {
                        ArrayList<String> list = videoAdapter.getSelectedIds();
                        String user = videoAdapter.getUserName();
                        Intent intent = new Intent(activityReference.get(), DownloadJob.class);
                        intent.setAction("download_video_by_ids");
                        intent.putExtra("user_owner_name_key", user);
                        intent.putStringArrayListExtra("download_ids", list);
                        activityReference.get().startService(intent);
                        mode.finish();
                    }
                }
            }
            // Returns false for every item, including a handled download.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (download, back button, or the count dropping to zero),
            // so the adapter never keeps a stale selection.
            if (videoAdapter != null) {
                videoAdapter.disSelectAll();
            }
        }
    }
    /**
     * Same flow as the video callback, but it sends the "download_photos_by_ids" action with the
     * photo adapter's ids.
     */
    public class Toolbar_ActionMode_Callback implements ActionMode.Callback {
        private PhotoListAdapter photoAdapter;
        private WeakReference<Activity> activityReference;

        public Toolbar_ActionMode_Callback(PhotoListAdapter adapter,Activity activity) {
            photoAdapter = adapter;
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.main_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.findItem(R.id.ic_download).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id_item = item.getItemId();
            if (id_item == R.id.ic_download) {
                if (checkWriteStoragePermission()) {
                    if (photoAdapter.getSelectedNum() > 0) {
                        ArrayList<String> list = photoAdapter.getSelectedIds();
                        String user = photoAdapter.getUserName();
                        Intent intent = new Intent(activityReference.get(), DownloadJob.class);
                        intent.setAction("download_photos_by_ids");
                        intent.putExtra("user_owner_name_key", user);
                        intent.putStringArrayListExtra("download_ids", list);
                        activityReference.get().startService(intent);
                        mode.finish();
                    }
                }
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.e("Download","onDestroyActionMode");
            if (photoAdapter != null) {
                photoAdapter.disSelectAll();
            }
        }
    }

    /**
     * The fragment and title lists are parallel. addFragment appends to both, so index i always
     * pairs a page with its tab label.
     */
    static class Adapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList();
        private final List<String> mFragmentTitleList = new ArrayList();

        public Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return (Fragment) this.mFragmentList.get(i);
        }

        @Override
        public int getCount() {
            return this.mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String str) {
            this.mFragmentList.add(fragment);
            this.mFragmentTitleList.add(str);
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return (CharSequence) this.mFragmentTitleList.get(i);
        }
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE for the caller or this process.
     */
    public boolean checkWriteExternalPermission(Context context) {
        int res = context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean available = (res == PackageManager.PERMISSION_GRANTED);
        return available;
    }

    @SuppressLint("NewApi")
    public boolean checkWriteStoragePermission() {
        if (!checkWriteExternalPermission(this)) {
            if (Build.VERSION.SDK_INT < 23) {
                Toast.makeText(this, "No permission to write on storage!", Toast.LENGTH_LONG).show();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.app_name);
                ad.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog's OK button requests both write and read storage access.
                        if (Build.VERSION.SDK_INT >= 23)
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
                    }
                }).show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
            }
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The result of the storage request is received but not acted on; unknown codes go to the
        // superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults != null && grantResults.length > 0) {

                }
                return;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Empty implementation of the listener callback.
     */
    @Override
    public void onCompleteButton(List<String> selectedList, String user) {

    }
}
