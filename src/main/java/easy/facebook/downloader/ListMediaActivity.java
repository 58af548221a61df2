/*
 * Shows the entries of the static `videos` list as a thumbnail grid and lets the user open, share,
 * inspect or delete them. ListAdapter binds each PhotoEntry into a PhotoPickerPhotoCell. Tapping a
 * thumbnail opens PlayVideoActivity for videos or PhotoViewerActivity for photos, and the check
 * frame opens a Play/Share/Detail/Delete popup. Deletions run in DeleteItemTask, and their paths
 * are reported to the caller through setResult as "urls", or as "url" for a whole folder. The
 * activity only removes from `videos` and never adds to it. fixLayout recomputes the column count
 * and cell width before the next draw whenever the activity resumes or its configuration changes.
 */
package easy.facebook.downloader;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import easy.facebook.downloader.model.MediaController;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.PhotoPickerPhotoCell;
import easy.facebook.downloader.view.RoundedTransformation;

import java.util.ArrayList;
import java.util.List;

public class ListMediaActivity extends BaseActivity {
    /**
     * Static, so it is shared by every instance and outlives the activity. The adapter reads it
     * directly, so each removal must be followed by notifyDataSetChanged to keep the grid in step.
     */
    public static ArrayList<MediaController.PhotoEntry> videos = new ArrayList<>();
    TextView emptyView;
    RecyclerView listView;
    /**
     * Starting width only; fixLayoutInternal replaces it with a value computed from the screen,
     * and onBindViewHolder copies it into each cell.
     */
    int itemWidth = 100;

    GridLayoutManager layoutManager;

    ListAdapter listAdapter;

    String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so that the views are
        // inflated with it.
        if (AppPreferences.getTheme().equals("0")) {
            Utils.enableSystemTranslucentStatusBar(this, false);
        }
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend);

        String title = getString(R.string.videos);
        // If an intent exists but has no "title" extra, getStringExtra returns null and the
        // default title is lost; the default survives only when there is no intent at all.
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            path = getIntent().getStringExtra("path");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(title);
        emptyView = findViewById(R.id.empty_textview);
        listView = findViewById(R.id.list);

        // No right padding, because the item decoration supplies the right gaps between columns;
        // with clipping off, cells can scroll under the padding instead of being cut at it.
        listView.setPadding(Utils.dp(10), Utils.dp(12), 0, Utils.dp(4));
        listView.setClipToPadding(false);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        // Four spans is only the starting value, since fixLayoutInternal resets the span count on
        // the first pre-draw after onResume.
        listView.setLayoutManager(layoutManager = new GridLayoutManager(this, 4) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int size = state.getItemCount();
                int position = parent.getChildAdapterPosition(view);
                int spanCount = layoutManager.getSpanCount();
                int row = position / spanCount;
                int col = position % spanCount;

                // Index of the last row. For 10 items in 4 spans, ceil(2.5) - 1 = 2, so position 9
                // (row 2, col 1) gets a 10dp right gap and no bottom gap.
                int totalRow = (int) Math.ceil((float) size / spanCount) - 1;

                // gaps only between cells, not after the last column or last row
                outRect.right = (col != spanCount - 1) ? Utils.dp(10) : 0;
                outRect.bottom = (row != totalRow) ? Utils.dp(10) : 0;
            }
        });
        listView.setAdapter(listAdapter = new ListAdapter(this));
        listAdapter.notifyDataSetChanged();

        // Counts opens under the ".albumfolder" key, then passes the updated count and the value 2
        // to showInterAds.
        AppPreferences.increaseOpenApps(".albumfolder");
        if (HQApplication.isShowAds) {
            showInterAds(AppPreferences.getCountOpenApps(".albumfolder"), 2);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.media_folder_menu, menu);

        // Deleting is hidden for the folder whose path ends in FOLDER_VIDEOS, with or without a
        // trailing slash. An empty or null path leaves the delete item visible.
        boolean hiddenDelete = (!TextUtils.isEmpty(path)) && (path.endsWith(HQApplication.FOLDER_VIDEOS) || path.endsWith(HQApplication.FOLDER_VIDEOS + "/"));

        menu.findItem(R.id.delete_album).setVisible(!hiddenDelete);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.delete_album) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.delete_folder_instructions)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Deletes the whole folder path; with isFolder true, onPostExecute
                            // reports it as "url" and closes this screen.
                            new DeleteItemTask(true).execute(path);
                        }
                    }).show();

            return true;
        } else if (id == android.R.id.home) {

            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes one path off the main thread, then refreshes the grid and sets the activity result
     * on the main thread. Only params[0] is used, so each execute call handles a single path.
     */
    class DeleteItemTask extends AsyncTask<String, Void, Void> {

        ArrayList<String> urls;

        boolean isFolder = false;

        public DeleteItemTask() {
            urls = new ArrayList<>();
        }

        public DeleteItemTask(boolean isFolder) {
            urls = new ArrayList<>();
            this.isFolder = isFolder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            urls.add(params[0]);

            if (!urls.isEmpty()) {
                Utils.deletePhotos(urls);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            listAdapter.notifyDataSetChanged();
            emptyView();

            // A folder delete returns its path as "url" and finishes; a single-item delete returns
            // the list as "urls" and keeps the activity open.
            if (urls != null && !urls.isEmpty()) {

                Intent returnIntent = new Intent();
                if (isFolder) {
                    returnIntent.putExtra("url", path);
                } else {
                    returnIntent.putStringArrayListExtra("urls", urls);
                }
                setResult(Activity.RESULT_OK, returnIntent);
                if (isFolder) {
                    finish();
                }
            }
        }
    }

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter over the shared static list. Each cell remembers its bound position through view
     * tags, which the click listeners read back.
     */
    private class ListAdapter extends RecyclerView.Adapter {
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PhotoPickerPhotoCell view = new PhotoPickerPhotoCell(context, true);
            view.checkFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position from the tag on the clicked view's parent;
                    // onBindViewHolder stores the bound position as the cell's tag.
                    int position = (Integer) ((View) v.getParent()).getTag();
                    final MediaController.PhotoEntry videoEntry = videos.get(position);
                    showPopupVideoDownloaded(videoEntry);
                }
            });
            view.photoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) ((View) v.getParent()).getTag();
                    MediaController.PhotoEntry videoEntry = videos.get(position);

                    // Entries with a file path open by type. Photos open in the viewer together
                    // with every non-video, non-audio entry.
                    if(videoEntry.path != null){
                        if(videoEntry.isVideo){
                            Intent intent = new Intent(ListMediaActivity.this, PlayVideoActivity.class);
                            intent.putExtra("video_url_key", videoEntry.path);
                            intent.putExtra("isAudio", videoEntry.isAudio);
                            startActivityForResult(intent, 12443);
                        }else {
                            // The viewer list prefers path over thumbPath. For videos [photo A,
                            // video B, photo C], tapping C gives urls [A, C] and start position 1.
                            ArrayList<String> urls = new ArrayList<>();
                            for (MediaController.PhotoEntry obj : videos) {
                                if (!obj.isVideo && !obj.isAudio)
                                    urls.add(obj.path != null ? obj.path : obj.thumbPath);
                            }
                            int startPositon = 0;
                            for (String path : urls) {
                                // indexOf returns the first match, so if a path appears twice the
                                // viewer starts at its first copy.
                                if (path.equals(videoEntry.path)) {
                                    startPositon = urls.indexOf(path);
                                }
                            }
                            Intent intent = new Intent(ListMediaActivity.this, PhotoViewerActivity.class);
                            intent.putExtra("photo_url", urls);
                            intent.putExtra("start_position", startPositon);
                            startActivityForResult(intent, PhotoViewerActivity.PHOTO_VIEWER);
                        }

                    }else{
                        // Without a path, thumbPath is preferred when building the list. An entry
                        // with neither path nor thumbPath does nothing on tap.
                        if(videoEntry.thumbPath != null){
                            ArrayList<String> urls = new ArrayList<>();
                            for (MediaController.PhotoEntry obj : videos) {
                                if (!obj.isVideo && !obj.isAudio)
                                    urls.add(obj.thumbPath != null ? obj.thumbPath : obj.path);
                            }
                            int startPositon = 0;
                            for (String path : urls) {
                                if (path.equals(videoEntry.thumbPath)) {
                                    startPositon = urls.indexOf(path);
                                }
                            }
                            Intent intent = new Intent(ListMediaActivity.this, PhotoViewerActivity.class);
                            intent.putExtra("photo_url", urls);
                            intent.putExtra("start_position", startPositon);
                            startActivityForResult(intent, PhotoViewerActivity.PHOTO_VIEWER);
                        }
                    }

                }
            });
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoPickerPhotoCell cell = (PhotoPickerPhotoCell) holder.itemView;
            // Refreshed on every bind, so cells pick up the width computed in fixLayoutInternal
            // after a rotation.
            cell.itemWidth = itemWidth;
            ImageView imageView = cell.photoImage;

            cell.photoImage.setTag(position);
            cell.setTag(position);

            MediaController.PhotoEntry photoEntry = videos.get(position);

            cell.newFrame.setVisibility(photoEntry != null && photoEntry.isNew ? View.VISIBLE : View.GONE);

            // Picks the thumbnail source in this order: thumbPath, then path (audio icon,
            // MediaStore video frame, or the file itself), else the placeholder.
            if (photoEntry.thumbPath != null) {
                cell.videoTextView.setVisibility(View.GONE);
                cell.imageVideo.setVisibility(View.GONE);

                Picasso.with(ListMediaActivity.this)
                        .load("file://" + photoEntry.thumbPath)
                        .transform(new RoundedTransformation())
                        .resize(Utils.dp(100), Utils.dp(100))
                        .centerCrop()
                        .placeholder(R.drawable.nophotos)
                        .error(R.drawable.nophotos)
                        .into(imageView);
            } else if(photoEntry.path != null){
                if(photoEntry.isVideo){
                    // isAudio is only looked at for entries marked isVideo, so audio is expected
                    // to carry both flags.
                    if(photoEntry.isAudio){
                        Picasso.with(ListMediaActivity.this)
                                .load(R.drawable.ic_hd_audio)
                                .transform(new RoundedTransformation())
                                .resize(Utils.dp(100), Utils.dp(100))
                                .centerCrop()
                                .placeholder(R.drawable.nophotos)
                                .error(R.drawable.nophotos)
                                .into(imageView);
                    }else {
                        // The video frame is loaded through its MediaStore content URI built from
                        // imageId, not from the file path.
                        Picasso.with(ListMediaActivity.this)
                                .load(ContentUris.withAppendedId(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        photoEntry.imageId
                                ))
                                .transform(new RoundedTransformation())
                                .resize(Utils.dp(100), Utils.dp(100))
                                .centerCrop()
                                .placeholder(R.drawable.nophotos)
                                .error(R.drawable.nophotos)
                                .into(imageView);
                    }
                    cell.videoTextView.setVisibility(View.VISIBLE);
                    cell.imageVideo.setVisibility(View.VISIBLE);

                    // Treats duration as whole seconds: 125 gives 2 minutes and 5 seconds, shown
                    // as "2:05".
                    int minutes = photoEntry.duration / 60;
                    int seconds = photoEntry.duration - minutes * 60;
                    cell.videoTextView.setText(String.format("%d:%02d", minutes, seconds));

                } else {
                    cell.videoTextView.setVisibility(View.GONE);
                    cell.imageVideo.setVisibility(View.GONE);

                    Picasso.with(ListMediaActivity.this)
                            .load("file://" + photoEntry.path)
                            .transform(new RoundedTransformation())
                            .resize(Utils.dp(100), Utils.dp(100))
                            .centerCrop()
                            .placeholder(R.drawable.nophotos)
                            .error(R.drawable.nophotos)
                            .into(imageView);
                }
            } else {
                // Cells are reused, so the placeholder is set explicitly to clear any image left
                // by a previous binding.
                imageView.setImageResource(R.drawable.nophotos);
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * Item-action popup. The selected index maps onto the order of Items, so reordering the array
     * changes which action each row runs.
     */
    public void showPopupVideoDownloaded(final MediaController.PhotoEntry photoEntry) {

        final String Items[] = {
                "Play",
                "Share",
                "Detail",
                "Delete"
        };

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        b.setTitle("Video Downloader");
        b.setItems(Items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {
                String shareText = "Check it out";

                if (selected == 0) {
                    // Play only acts on entries with a path that are marked isVideo; for anything
                    // else the choice does nothing.
                    if (photoEntry.path != null){
                        if(photoEntry.isVideo){
                            Intent intent = new Intent(ListMediaActivity.this, PlayVideoActivity.class);
                            intent.putExtra("video_url_key", photoEntry.path);
                            intent.putExtra("isAudio", photoEntry.isAudio);
                            startActivityForResult(intent, 12443);
                        }
                    }
                } else if (selected == 1) {
                    // Shares thumbPath when it is non-empty, otherwise path, which is the same
                    // choice the delete action makes.
                    shareVideo(shareText, !TextUtils.isEmpty(photoEntry.thumbPath) ? photoEntry.thumbPath : photoEntry.path);
                } else if (selected == 2) {
                    VideoDetailsDialog videoDetails = VideoDetailsDialog.newInstance(photoEntry);
                    videoDetails.show(getSupportFragmentManager(), VideoDetailsDialog.class.getName());
                } else if (selected == 3) {
                    // The entry is removed from the list and the grid at once; the file is deleted
                    // in the background.
                    videos.remove(photoEntry);
                    listAdapter.notifyDataSetChanged();
                    // Without the folder flag, the deleted path comes back to the caller as "urls"
                    // and this screen stays open.
                    new DeleteItemTask()
                            .execute(!TextUtils.isEmpty(photoEntry.thumbPath) ? photoEntry.thumbPath : photoEntry.path);
                }

            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * The file is scanned first so that its content URI, handed to the scan callback, can go into
     * EXTRA_STREAM. The chooser is only started once the scan completes.
     */
    public void shareVideo(final String str, final String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("video/*");
                shareIntent.putExtra("android.intent.extra.SUBJECT", str);
                shareIntent.putExtra("android.intent.extra.TITLE", str);
                shareIntent.putExtra("android.intent.extra.STREAM", uri);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo viewer returns the paths it deleted. Entries matching by path or thumbPath are
        // dropped, and the same list is passed on as this activity's result.
        if (resultCode == Activity.RESULT_OK && requestCode == PhotoViewerActivity.PHOTO_VIEWER) {
            if (data != null && data.getStringArrayListExtra("urls") != null) {
                ArrayList<String> urls = data.getStringArrayListExtra("urls");
                // Matches are collected first and removed afterwards with removeAll, because
                // removing inside the for-each loop would throw ConcurrentModificationException.
                List<MediaController.PhotoEntry> removeItems = new ArrayList<>();
                for (MediaController.PhotoEntry p : videos) {
                    if (!TextUtils.isEmpty(p.path) && urls.contains(p.path)) {
                        removeItems.add(p);
                    } else if (!TextUtils.isEmpty(p.thumbPath) && urls.contains(p.thumbPath)) {
                        removeItems.add(p);
                    }
                }

                if (!removeItems.isEmpty()) {
                    videos.removeAll(removeItems);
                    listAdapter.notifyDataSetChanged();
                    emptyView();
                }


                // Forwarded even if no local entry matched, so the caller still hears about every
                // deleted path.
                if (urls != null && !urls.isEmpty()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putStringArrayListExtra("urls", urls);
                    setResult(Activity.RESULT_OK, returnIntent);
                }
            }
        }

    }

    /**
     * Shows the empty message only when the shared list has no entries left; it is called after
     * deletions.
     */
    void emptyView() {
        if (emptyView != null) {
            emptyView.setText(R.string.empty_all_media);

            emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // The list is static and may have changed while another activity was in front, so the grid
        // re-reads it on resume.
        listAdapter.notifyDataSetChanged();

        fixLayout();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        fixLayout();
    }

    /**
     * Waits for the next pre-draw so the layout manager and display size are settled. The listener
     * removes itself, so each call runs fixLayoutInternal once; returning true lets that frame
     * draw.
     */
    private void fixLayout() {
        if (listView != null) {
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    fixLayoutInternal();
                    if (listView != null) {
                        listView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        }
    }

    private void fixLayoutInternal() {
        // Captured before the span count changes and restored at the end, so a rotation keeps the
        // user near the same item.
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        WindowManager windowManager = (WindowManager) Utils.applicationContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // phones in landscape get more columns
        int columnsCount = 3;
        // Tablets keep 3 columns in every rotation.
        if (!Utils.isTablet()) {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                columnsCount = 5;
            }
        }

        layoutManager.setSpanCount(columnsCount);
        if (Utils.isTablet()) {
            // Width is derived from a fixed 490dp with (columns + 1) 10dp gaps: (490dp - 40dp) / 3
            // = 150dp. On a phone 1080 px wide where dp(10) is 30 px, (1080 - 120) / 3 = 320 px.
            itemWidth = (Utils.dp(490) - ((columnsCount + 1) * Utils.dp(10))) / columnsCount;
        } else {
            itemWidth = (Utils.displaySize.x - ((columnsCount + 1) * Utils.dp(10))) / columnsCount;
        }
        listAdapter.notifyDataSetChanged();
        layoutManager.scrollToPosition(firstVisibleItem);
    }
}
