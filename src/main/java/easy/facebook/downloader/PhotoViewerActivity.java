/*
 * Shows a swipeable list of photos, given as remote http URLs or local file paths, and acts on the
 * one in view. onCreate reads the list, start page and optional collection URL from the intent or
 * saved state, and a ViewPager builds one PhotoFragmentItem per entry through
 * PhotoFragmentAdapter; each fragment loads its image with Picasso and may swap in a full-size URL
 * found in the background. The bottom buttons share, repost, download or delete, set a wallpaper,
 * or start a DownloadJob that fetches a whole collection; remote images are first saved to DCIM by
 * DownloadThenShareTask. Each storage action sets a flag before the permission check so
 * onRequestPermissionsResult can replay it, and deleted local paths are gathered in sectionMap and
 * returned as the activity result when the viewer closes.
 */
package easy.facebook.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.PhotoClickListener;
import easy.facebook.downloader.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewerActivity extends BaseActivity implements PhotoClickListener, View.OnClickListener {
    /**
     * Keys shared by the launching intent extras and the saved instance state, so onCreate reads
     * both sources with the same names.
     */
    public static final String TITLE_STRING = "title_key";
    public static final String URL = "photo_url";
    public static final String START_POS = "start_position";
    public static final String COLLECTION_URL = "collection_url";
    public static final int PHOTO_VIEWER = 121;

    ViewPager viewPager;
    PhotoFragmentAdapter photosAdapter;
    ArrayList<String> urls;
    /**
     * Index of the page in view, updated while paging; downloadFile, deletePhoto and wallPapers
     * read it, and deletePhoto moves it back when the last page is removed.
     */
    int startPos;
    /**
     * True while the toolbar and bottom bar are shown; toggle reads it to pick hide or show.
     */
    boolean mVisible;
    String title;
    ImageButton repostButton, shareButton, deleteButton, wallpaperButton;
    Button btnDownloadAll;
    /**
     * Optional post URL; the download-all button is shown and downloadAll proceeds only when it
     * starts with http and contains photos/pcb. or posts/pcb.
     */
    String collectionUrl;
    Toolbar toolbar;
    TextView tvNumImages;
    RelativeLayout barRoot;
    LinearLayout lnBottom;
    /**
     * Set by the resumed PhotoFragmentItem to its URL and cleared to an empty string on pause, so
     * it holds the URL of the page currently resumed.
     */
    public static String photoUrl;
    /**
     * Local paths deleted in this session; when non-empty they are returned under the urls extra
     * with RESULT_OK as the viewer closes through back or the toolbar arrow.
     */
    ArrayList<String> sectionMap;
    /**
     * Pending-action flags: each click handler sets its flag before checking storage permission
     * and the action method clears it, so a grant in onRequestPermissionsResult can rerun the
     * right action.
     */
    boolean isDownloadPhoto = false;
    boolean isSharing = false;
    boolean isRepost = false;
    boolean isWallpaper = false;
    boolean isDownloadAll = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        sectionMap = new ArrayList<>();
        // Intent extras take priority; the saved Bundle is read only when there is no intent, and
        // collectionUrl is kept only when non-empty.
        if (getIntent() != null) {
            urls = getIntent().getStringArrayListExtra(URL);
            startPos = getIntent().getIntExtra(START_POS, 0);
            title = getIntent().getStringExtra(TITLE_STRING);
            if (!TextUtils.isEmpty(getIntent().getStringExtra(COLLECTION_URL))) {
                collectionUrl = getIntent().getStringExtra(COLLECTION_URL);
            }
        } else {
            if (savedInstanceState.containsKey(COLLECTION_URL)) {
                collectionUrl = savedInstanceState.getString(COLLECTION_URL);
            }
            urls = savedInstanceState.getStringArrayList(URL);
            startPos = savedInstanceState.getInt(START_POS);
        }

        mVisible = true;
        Log.e("Download", (urls.size()) + " Size");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.nav_back);
        // The back arrow returns the deleted paths the same way onBackPressed does, and sets no
        // result when nothing was deleted.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!sectionMap.isEmpty()) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra("urls", sectionMap);
                    setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        });

        tvNumImages = findViewById(R.id.tvNumImages);
        // The counter starts at 1 whatever startPos is; onPageScrolled rewrites it with the real
        // position once paging happens. It is hidden when there is a single photo.
        tvNumImages.setText(String.format("%s/%s", 1, urls.size()));
        tvNumImages.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);

        lnBottom = findViewById(R.id.lnBottom);

        viewPager = findViewById(R.id.photo_viewer_view_pager);
        // The activity is passed as the PhotoClickListener so taps inside each page reach
        // onPhotoClick.
        photosAdapter = new PhotoFragmentAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(photosAdapter);
        viewPager.setCurrentItem(startPos);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // startPos follows the scrolled position so the buttons act on the page in view;
                // for 5 photos at index 2 the counter reads 3/5.
                startPos = position;
                tvNumImages.setText(String.format("%s/%s", position + 1, urls.size()));
                // The shared button shows the action of the page in view.
                deleteButton.setImageResource(urls.get(position).startsWith("http") ? R.drawable.ic_file_download : R.drawable.ic_delete);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // deleteButton doubles as the download button for remote photos: getItem and
        // onPageScrolled set its icon per page, and onClick routes it to downloadFile, which picks
        // the action by the same http test.
        repostButton = findViewById(R.id.btnRepost);
        shareButton = findViewById(R.id.btnShare);
        deleteButton = findViewById(R.id.btnDelete);
        wallpaperButton = findViewById(R.id.btnWallpapers);

        repostButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        wallpaperButton.setOnClickListener(this);

        btnDownloadAll = findViewById(R.id.download_all);
        // Same collection rule as downloadAll and show: the URL must start with http and contain a
        // photos/pcb. or posts/pcb. segment.
        btnDownloadAll.setVisibility(
                TextUtils.isEmpty(collectionUrl)
                        || !collectionUrl.startsWith("http")
                        || !(collectionUrl.contains("photos/pcb.") || collectionUrl.contains("posts/pcb."))
                        ? View.GONE
                        : View.VISIBLE
        );
        btnDownloadAll.setOnClickListener(this);
        barRoot = findViewById(R.id.root);
        // The repost row is shown only when the named package has a launch intent, which is also
        // the target repostPhoto sends to.
        final PackageManager pm = Utils.applicationContext.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
        findViewById(R.id.lnRepost).setVisibility(intent != null ? View.VISIBLE : View.GONE);

        // The open counter for this screen is raised before it is read, and the new count is
        // passed to showInterAds only while isShowAds is set.
        AppPreferences.increaseOpenApps(".viewerphoto");

        if (HQApplication.isShowAds) {
            showInterAds(AppPreferences.getCountOpenApps(".viewerphoto"), 3);
        }
    }

    @Override
    public void onClick(View v) {
        // Each storage action sets its pending flag first and runs at once only if permission is
        // already held; otherwise the permission result reruns it.
        switch (v.getId()) {
            case R.id.btnRepost:
                isRepost = true;
                if (checkWriteStoragePermission()) {
                    repostPhoto();
                }
                break;

            case R.id.btnShare:
                isSharing = true;
                if (checkWriteStoragePermission()) {
                    sharePhoto();
                }
                break;

            case R.id.btnDelete:
                // For a remote page this downloads the photo; for a local one downloadFile asks
                // for confirmation and deletes it.
                isDownloadPhoto = true;
                if (checkWriteStoragePermission()) {
                    downloadFile();
                }
                break;

            case R.id.btnWallpapers:
                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoViewerActivity.this);
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.wallpapers_instructions)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // While isShowAds is set, confirming shows the upgrade sheet
                                // instead of setting the wallpaper.
                                if (HQApplication.isShowAds) {
                                    new UpgradeBottomSheet().show(getSupportFragmentManager(), UpgradeBottomSheet.class.getName());
                                } else {
                                    isWallpaper = true;
                                    if (checkWriteStoragePermission()) {
                                        wallPapers();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

            case R.id.download_all:
                isDownloadAll = true;
                if (checkWriteStoragePermission()) {
                    downloadAll();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the collection URL, the list and the current page under the same keys onCreate
        // reads back; the pager's current item is stored rather than startPos.
        if (!TextUtils.isEmpty(collectionUrl)) {
            outState.putString(COLLECTION_URL, collectionUrl);
        }
        outState.putStringArrayList(URL, urls);
        outState.putInt(START_POS, viewPager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void downloadAll() {
        isDownloadAll = false;
        if (TextUtils.isEmpty(collectionUrl)
                || !collectionUrl.startsWith("http")
                || !(collectionUrl.contains("photos/pcb.") || collectionUrl.contains("posts/pcb."))) {
            return;
        }
        String userOwnerId;
        String userOwnerName = "";
        // The collection id follows "pcb.", the owner name is the path before "photos/" or "posts/"
        int idxUserOwnerId = collectionUrl.indexOf("pcb.");
        int idxUserOwnerIdEnd = collectionUrl.indexOf("/", idxUserOwnerId + "pcb.".length());
        // With no slash after the id indexOf gives -1, which is below the pcb. index, so nothing
        // is started.
        if (idxUserOwnerIdEnd <= idxUserOwnerId) return;
        userOwnerId = collectionUrl.substring(idxUserOwnerId + "pcb.".length(), idxUserOwnerIdEnd);
        // The name starts after the host, whichever host form the URL has.
        int idxUserOwnerNameStart = collectionUrl.indexOf("/", collectionUrl.indexOf("://") + "://".length()) + 1;
        // Math.max picks whichever marker is present, since the absent one gives -1; subtracting 1
        // drops the slash in front of it.
        int idxUserOwnerNameEnd = Math.max(collectionUrl.indexOf("photos/pcb."),
                collectionUrl.indexOf("posts/pcb.")) - 1;
        // The title, or the fixed label when there is no title, is used when no path text lies
        // between the host and the marker.
        userOwnerName = !TextUtils.isEmpty(title) ? title : "Images News Feed";
        if (idxUserOwnerNameEnd > idxUserOwnerNameStart) {
            String name = collectionUrl.substring(idxUserOwnerNameStart, idxUserOwnerNameEnd);
            if (!TextUtils.isEmpty(name)) {
                userOwnerName = name;
            }
        }
        Intent intent = new Intent(this, DownloadJob.class);
        intent.setAction("download_all_photo_in_collection");
        intent.putExtra("user_owner_id_key", userOwnerId);
        intent.putExtra("user_owner_name_key", userOwnerName);
        startService(intent);
    }

    /**
     * Acts on startPos. instantiateItem hands back the page's fragment, so a full-size URL it
     * already found is downloaded in place of the listed one; remote URLs go to the service as a
     * one-item list, local ones get a confirmation dialog and then deletePhoto.
     */
    void downloadFile() {
        isDownloadPhoto = false;
        PhotoFragmentItem currenPhotoItem = (PhotoFragmentItem) photosAdapter.instantiateItem(viewPager, startPos);
        String currentVideoUrl = urls.get(startPos);
        if (currentVideoUrl.startsWith("http")) {
            try {
                String downloadUrl = (currenPhotoItem != null && !TextUtils.isEmpty(currenPhotoItem.fullSizePhotoUrl)) ?
                        currenPhotoItem.fullSizePhotoUrl : currentVideoUrl;
                // This local list shadows the urls field; only the chosen URL is sent.
                ArrayList<String> urls = new ArrayList<>();
                urls.add(downloadUrl);
                Intent intent = new Intent(this, DownloadJob.class);
                intent.setAction("download_photos_by_urls");
                intent.putStringArrayListExtra("download_ids", urls);
                // Same owner-name fallback as downloadAll: the title, else the fixed label.
                intent.putExtra("user_owner_name_key", !TextUtils.isEmpty(title) ? title : "Images News Feed");
                startService(intent);
            } catch (Exception e) {
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.delete_instructions)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            deletePhoto();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Uses the pager's current item. A remote URL is downloaded first with task type 0, whose
     * onPostExecute repeats the local branch. A local path is inserted into MediaStore and the
     * returned content URI is sent with ACTION_SEND to the named package only; a missing launch
     * intent, or any failure other than FileNotFoundException or NotFoundException, shows the
     * not-installed toast.
     */
    void repostPhoto() {
        isRepost = false;
        final int currentPos = viewPager.getCurrentItem();
        String url = urls.get(currentPos);
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            //download image to local
            Utils.executeAsyncTask(new DownloadThenShareTask(this, url, 0));
        } else {
            final PackageManager pm = getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/*");
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent != null) {
                share.setPackage("com.instagram.android");
                try {
                    share.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse(MediaStore.Images.Media.insertImage(
                                    getContentResolver(),
                                    url,
                                    "Repost",
                                    "")));
                    startActivity(share);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                } catch (Exception e) {
                    Toast.makeText(PhotoViewerActivity.this, getString(R.string.instagram_not_install),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(PhotoViewerActivity.this, getString(R.string.instagram_not_install), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Remote images are downloaded first with task type 1. Local files get a FileProvider URI
     * under the app's authority, falling back to a plain file URI if that throws, and are offered
     * through a chooser as image/jpeg.
     */
    void sharePhoto() {
        isSharing = false;
        final int currentPos = viewPager.getCurrentItem();
        String url = urls.get(currentPos);
        if (url.startsWith("http")) {
            Utils.executeAsyncTask(new DownloadThenShareTask(this, url, 1));
        } else {
            try {
                File image = new File(url);
                Uri uri;
                try {
                    uri = FileProvider.getUriForFile(Utils.applicationContext, getString(R.string.file_provider_authority), image);
                } catch (NullPointerException nullPointer) {
                    uri = Uri.fromFile(image);
                } catch (Exception e) {
                    uri = Uri.fromFile(image);
                }

                if (uri == null) return;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("image/jpeg");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Deletes the file at startPos and, only if deletion succeeds, records the path, removes the
     * entry and rebuilds the pager. Removing the last page moves back one: with 3 photos at index
     * 2, two remain and startPos becomes 1; removing the only photo leaves -1 and callBroadCast
     * finishes the activity.
     */
    void deletePhoto() {
        String url = urls.get(startPos);
        File file = new File(url);
        if (file.exists()) {
            if (file.delete()) {
                sectionMap.add(url);
                urls.remove(startPos);
                if (startPos >= urls.size()) {
                    startPos--;
                }
                // Setting a fresh adapter makes the pager rebuild its pages from the shortened
                // list.
                photosAdapter = new PhotoFragmentAdapter(getSupportFragmentManager(), this);
                viewPager.setAdapter(photosAdapter);
                viewPager.setCurrentItem(startPos);
                callBroadCast(file);
            }
        }
    }

    /**
     * Remote images are saved first with task type 2 and then set from the saved path; local paths
     * go straight to WallpapersFromURL.
     */
    void wallPapers() {
        isWallpaper = false;
        String url = urls.get(startPos);
        if (url.startsWith("http")) {
            Utils.executeAsyncTask(new DownloadThenShareTask(this, url, 2));
        } else {
            new WallpapersFromURL(this).execute(urls.get(startPos));
        }
    }

    /**
     * Tells the media store about the removed file, by a scan from API 19 and by the media-mounted
     * broadcast below it. When the list is now empty it also closes the viewer, returning the
     * deleted paths.
     */
    void callBroadCast(File file) {
        if (Build.VERSION.SDK_INT >= 19) {
            MediaScannerConnection.scanFile(Utils.applicationContext,
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } else {
            Utils.applicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + file.getAbsolutePath())));
        }
        if (urls.isEmpty()) {
            if (!sectionMap.isEmpty()) {
                Intent data = new Intent();
                data.putStringArrayListExtra("urls", sectionMap);
                setResult(Activity.RESULT_OK, data);
            }
            finish();
        }
    }


    /**
     * Takes a local file path, decodes it to a Bitmap and sets it as the system wallpaper off the
     * main thread, with a progress dialog shown from onPreExecute until onPostExecute.
     */
    class WallpapersFromURL extends AsyncTask<String, Void, Boolean> {

        ProgressDialog dialog;
        PhotoViewerActivity activity;

        public WallpapersFromURL(PhotoViewerActivity act) {
            this.activity = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(
                    PhotoViewerActivity.this,
                    "Set As Wallpaper",
                    "Changing the wallpaper. Please wait...");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String path = params[0];
            Bitmap mBitmap;
            try {
                mBitmap = BitmapFactory.decodeFile(path);
                WallpaperManager.getInstance(activity).setBitmap(mBitmap);

                return true;
            } catch (IOException e) {
                // An IOException from setBitmap yields false, which only dismisses the dialog
                // without a message.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success) {
                Toast.makeText(activity,
                        "The wallpaper has been set successfully!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads url into DCIM under FOLDER_VIDEOS off the main thread and returns the saved path,
     * or null on any exception; onPostExecute then acts by type: 0 reposts, 1 shares, 2 sets the
     * wallpaper.
     */
    private class DownloadThenShareTask extends AsyncTask<Void, Integer, String> {
        private Context context;
        private String url;
        private int type;

        public DownloadThenShareTask(Context context, String url, int type) {
            this.context = context;
            this.url = url;
            this.type = type;
        }

        @Override
        protected String doInBackground(Void... params) {
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                // The file name is year-month-day-hour-minute-second joined by dashes, followed by
                // the extension Utils takes from the URL.
                Calendar m_cal = Calendar.getInstance();
                StringBuilder videoName = new StringBuilder();
                videoName.append(m_cal.get(Calendar.YEAR));
                videoName.append("-" + m_cal.get(Calendar.MONTH));
                videoName.append("-" + m_cal.get(Calendar.DAY_OF_MONTH));
                videoName.append("-" + m_cal.get(Calendar.HOUR_OF_DAY));
                videoName.append("-" + m_cal.get(Calendar.MINUTE));
                videoName.append("-" + m_cal.get(Calendar.SECOND));
                videoName.append(Utils.getFileExtension(url));

                String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
                        + File.separator + HQApplication.FOLDER_VIDEOS;
                File videoDir = new File(storagePath);
                if (!videoDir.exists()) videoDir.mkdirs();

                URL uri = new URL(url);
                urlConnection = (HttpURLConnection) uri.openConnection();
                urlConnection.setRequestProperty("User-Agent", AppPreferences.getUserAgent());
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                urlConnection.connect();
                // getContentLength gives -1 when the length is unknown, so adding 1 makes
                // totalLength 0 and skips progress; otherwise 999 bytes gives 1000, and after 500
                // bytes read the value published is 50.
                int totalLength = urlConnection.getContentLength() + 1;
                byte[] buffer = new byte[5048];
                fileOutputStream = new FileOutputStream(new File(videoDir, videoName.toString()));
                inputStream = urlConnection.getInputStream();
                int total = 0;
                int count = 0;
                int len;
                // read returns -1 at the end of the stream; the loop also stops on a zero-length
                // read.
                while ((len = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, len);
                    total += len;
                    if (totalLength > 0) {
                        // Report progress only on every third chunk
                        if ((count++) % 3 == 0)
                            publishProgress(total * 100 / totalLength);
                    }
                }
                return videoDir.getAbsolutePath() + File.separator + videoName.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success and failure alike; errors while closing are ignored so the
                // result already chosen is returned.
                try {
                    if (fileOutputStream != null) fileOutputStream.close();
                    if (inputStream != null) inputStream.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Toast.makeText(context, "Downloading ...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String s) {
            // A null or empty path means the download failed, so only the error toast is shown.
            if (!Utils.isEmpty(s)) {
                // Mirrors repostPhoto's local branch, inserting the downloaded file with an empty
                // title.
                if (type == 0) {
                    final PackageManager pm = getPackageManager();
                    Intent intent = pm.getLaunchIntentForPackage("com.instagram.android");
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent != null) {
                        share.setPackage("com.instagram.android");
                        try {
                            share.putExtra(
                                    Intent.EXTRA_STREAM,
                                    Uri.parse(MediaStore.Images.Media.insertImage(
                                            getContentResolver(),
                                            s,
                                            "",
                                            "")));
                            startActivity(share);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (Resources.NotFoundException e) {

                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.instagram_not_install),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.instagram_not_install), Toast.LENGTH_SHORT).show();
                    }
                } else if (type == 1) {
                    try {
                        File image = new File(s);

                        Uri uri;
                        try {
                            uri = FileProvider.getUriForFile(Utils.applicationContext, getString(R.string.file_provider_authority), image);
                        } catch (NullPointerException nullPointer) {
                            uri = Uri.fromFile(image);
                        } catch (Exception e) {
                            uri = Uri.fromFile(image);
                        }

                        if (uri == null) return;
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType("image/jpeg");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(shareIntent, "Share via"));
                    } catch (Resources.NotFoundException e) {

                    } catch (Exception e) {
                    }
                } else if (type == 2) {
                    // Starting the wallpaper task here means it runs only after the file has been
                    // fully written.
                    new WallpapersFromURL(PhotoViewerActivity.this).execute(s);
                }
            } else
                Toast.makeText(context, "Download error: ", 1).show();

        }

    }

    @Override
    public void onBackPressed() {
        if (!sectionMap.isEmpty()) {
            Intent data = new Intent();
            data.putStringArrayListExtra("urls", sectionMap);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    /**
     * Checks whether this process holds write access to external storage.
     */
    public boolean checkWriteExternalPermission(Context context) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when write permission is already held. Otherwise, below Android M it shows
     * a toast; from M it requests the permission with code 112, after the rationale dialog when
     * the system says one should be shown. It returns false in each such case, so callers wait for
     * onRequestPermissionsResult.
     */
    private boolean checkWriteStoragePermission() {
        if (!checkWriteExternalPermission(this)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, "No permission to write on storage!", Toast.LENGTH_LONG).show();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.storage_permission_explanation)
                            .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog's single button, a negative one labelled OK, is
                                    // what sends the request.
                                    dialogInterface.dismiss();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        ActivityCompat.requestPermissions(PhotoViewerActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                                    }
                                }
                            })
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 112 matches checkWriteStoragePermission. On grant, the first set flag in this order
        // is replayed and that action clears its own flag; on denial a Snackbar is shown on the
        // root view.
        switch (requestCode) {
            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isDownloadPhoto) {
                        downloadFile();
                    } else if (isSharing) {
                        sharePhoto();
                    } else if (isRepost) {
                        repostPhoto();
                    } else if (isWallpaper) {
                        wallPapers();
                    } else if (isDownloadAll) {
                        downloadAll();
                    }
                } else {
                    Snackbar.make(PhotoViewerActivity.this.findViewById(R.id.root),
                            getString(R.string.permission_not_granted), Snackbar.LENGTH_LONG).show();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Full-screen mode: hides the action bar, bottom bar, counter and download-all button and sets
     * a black background; the null checks allow calls before the views are bound.
     */
    public void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (lnBottom != null) {
            lnBottom.setVisibility(View.GONE);
        }

        if (tvNumImages != null) {
            tvNumImages.setVisibility(View.GONE);
        }

        if (btnDownloadAll != null) {
            btnDownloadAll.setVisibility(View.GONE);
        }

        if (barRoot != null) {
            barRoot.setBackgroundColor(getResources().getColor(R.color.black));
        }

        mVisible = false;
    }

    /**
     * Restores the bars; the counter and download-all button follow the same rules as in onCreate
     * rather than being forced visible.
     */
    public void show() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        if (lnBottom != null) {
            lnBottom.setVisibility(View.VISIBLE);
        }

        if (tvNumImages != null) {
            tvNumImages.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        }

        if (!TextUtils.isEmpty(collectionUrl) && collectionUrl.startsWith("http")
                && (collectionUrl.contains("photos/pcb.") || collectionUrl.contains("posts/pcb."))) {
            btnDownloadAll.setVisibility(View.VISIBLE);
        }

        if (barRoot != null) {
            barRoot.setBackgroundColor(getResources().getColor(R.color.white));
        }

        mVisible = true;
    }

    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Called by each PhotoFragmentItem's tap listener, since the adapter passes this activity as
     * the listener.
     */
    @Override
    public void onPhotoClick() {
        toggle();
    }

    /**
     * Builds one fragment per entry of the urls field, read at call time, which is why deletePhoto
     * sets a new adapter after shrinking the list.
     */
    private class PhotoFragmentAdapter extends FragmentStatePagerAdapter {
        PhotoClickListener listener;

        public PhotoFragmentAdapter(FragmentManager fm, PhotoClickListener listener) {
            super(fm);
            this.listener = listener;
        }

        @Override
        public PhotoFragmentItem getItem(int position) {
            // Creating a page also switches the shared delete button's icon: remote URLs get the
            // download icon, others the delete icon, as downloadFile acts.
            deleteButton.setImageResource(urls.get(position).startsWith("http") ? R.drawable.ic_file_download : R.drawable.ic_delete);
            PhotoFragmentItem photoFragmentItem = PhotoFragmentItem.instanciate(urls.get(position));
            photoFragmentItem.setListener(listener);
            return photoFragmentItem;
        }

        @Override
        public int getCount() {
            // A null list gives no pages.
            return urls == null ? 0 : urls.size();
        }
    }

    /**
     * Static so the framework can recreate it; its URL travels in the arguments under URL_KEY and
     * is read back in onCreate.
     */
    public static class PhotoFragmentItem extends Fragment {
        public static final String URL_KEY = "url_key";

        private String photoUrl;
        /**
         * Null until GetFullSizeUrlTask finds a larger version; loadImage and the activity's
         * downloadFile prefer it once set.
         */
        private String fullSizePhotoUrl;
        private ImageView fullImageView;
        private PhotoViewAttacher mAttacher;
        private ProgressBar progressBar;
        private PhotoClickListener listener;

        public static PhotoFragmentItem instanciate(String url) {
            PhotoFragmentItem photoFragmentItem = new PhotoFragmentItem();
            Bundle bundle = new Bundle();
            bundle.putString(URL_KEY, url);
            photoFragmentItem.setArguments(bundle);
            return photoFragmentItem;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            photoUrl = getArguments().getString(URL_KEY);
        }

        /**
         * Publishes this page's URL in the activity's static photoUrl while resumed; onPause
         * clears it.
         */
        @Override
        public void onResume() {
            super.onResume();
            PhotoViewerActivity.photoUrl = photoUrl;
        }

        @Override
        public void onPause() {
            super.onPause();
            PhotoViewerActivity.photoUrl = "";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return (ViewGroup) inflater.inflate(R.layout.fragment_photo_viewer_item, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            fullImageView = view.findViewById(R.id.fullSizedImage);
            progressBar = view.findViewById(R.id.image_progress);

            // PhotoViewAttacher adds zoom and pan to the ImageView; taps on the photo go to the
            // listener, which toggles the bars.
            mAttacher = new PhotoViewAttacher(fullImageView);
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    if (listener != null) {
                        listener.onPhotoClick();
                    }
                }

                public void onOutsidePhotoTap() {
                }
            });
            loadImage();
        }

        /**
         * Releases the attacher created in onViewCreated.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mAttacher.cleanup();
        }

        void loadImage() {
            if (!TextUtils.isEmpty(photoUrl) && !photoUrl.startsWith("http")) {
                Picasso.with(getActivity().getApplicationContext()).load("file://" + photoUrl).into(fullImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE);
                        mAttacher.update();
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (!Utils.isEmpty(photoUrl)) {
                Picasso.with(getActivity().getApplicationContext())
                        .load(Utils.isEmpty(fullSizePhotoUrl) ? photoUrl : fullSizePhotoUrl)
                        .fit()
                        .centerInside()
                        .into(fullImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                                mAttacher.update();
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                // The full-size lookup runs once, only for https URLs that Utils reports as not
                // full size; once found, the full-size image is shown instead.
                if (photoUrl != null && photoUrl.startsWith("https://")) {
                    if (Utils.isEmpty(fullSizePhotoUrl) && Utils.checkIfPhotoUrlIsNotFullSize(photoUrl)) {
                        Utils.executeAsyncTask(new GetFullSizeUrlTask(), photoUrl);
                    }
                }
            }
        }

        public PhotoClickListener getListener() {
            return listener;
        }

        public void setListener(PhotoClickListener listener) {
            this.listener = listener;
        }

        /**
         * Gets the photo id from the URL through Utils and asks the app's downloader for the
         * full-size URL; any exception gives null, which keeps the current image.
         */
        private class GetFullSizeUrlTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String... params) {
                String url = params[0];
                try {
                    String photoId = Utils.getPhotoIdFromImageUrl(url);
                    return HQApplication.getDownloader().getPhotoFullSizeURL(photoId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String fullSizeUrl) {
                super.onPostExecute(fullSizeUrl);
                // The fragment may have been removed while the lookup ran; returning keeps
                // loadImage off a detached fragment.
                if (!isAdded()) {
                    return;
                }
                if (!Utils.isEmpty(fullSizeUrl)) {
                    // Setting the field before calling loadImage stops loadImage from starting
                    // another lookup.
                    fullSizePhotoUrl = fullSizeUrl;
                    loadImage();
                }
            }
        }
    }

}
