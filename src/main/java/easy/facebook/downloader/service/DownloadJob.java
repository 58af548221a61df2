/*
 * Each start that carries an action becomes one job on a single-thread executor, so jobs run one
 * after another off the main thread. pending counts queued and running jobs. It rises in
 * onStartCommand and falls in a runnable posted after each job, and the service stops itself at
 * zero. A job turns its action into URLs or ids, saves each one into the owner's folder, has the
 * media scanner index it, and posts one notification with the count.
 */
package easy.facebook.downloader.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.ListPagePhotosResponse;
import android.facebook.downloader.apidownload.models.PhotoDetailsData;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import easy.facebook.downloader.HQApplication;
import easy.facebook.downloader.MainActivity;
import easy.facebook.downloader.R;
import easy.facebook.downloader.model.MediaController;
import easy.facebook.downloader.model.ParcableAlbumDetails;
import easy.facebook.downloader.utils.Utils;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads photos, videos and audio into Downloads/Facebook Downloader/&lt;owner name&gt;/, one
 * request at a time on a background thread. Each start names its work by action:
 * download_photos_by_urls, download_video_by_urls and download_audio_by_urls take the URLs in
 * download_ids; download_photos_by_ids and download_video_by_ids take photo or video ids; the
 * download_all_photo_* actions page through an album (album_id_key), a page, a user or a post's
 * collection (user_owner_id_key). The owner's name comes in user_owner_name_key. When a batch
 * ends, a notification tells how many files landed.
 */
public class DownloadJob extends Service {
    private static final String TAG = "DownloadJob";
    private static final String CHANNEL_ID = "facebook_download_files";
    /**
     * With a single thread, jobs run in arrival order and the save methods never run at the same
     * time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Incremented in onStartCommand and decremented in a runnable posted to
     * Utils.applicationHandler, never on the executor thread.
     */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // An intent without an action queues no work. The service stops if nothing else is
        // pending.
        if (intent == null || intent.getAction() == null) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        pending++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // count stays 0 when download throws, so a failed job still posts a notification,
                // with the failure text.
                int count = 0;
                try {
                    count = download(intent);
                } catch (Exception e) {
                    Log.e(TAG, "download failed", e);
                }
                // The notification is posted on the executor thread, before pending is lowered.
                notifyDone(intent.getStringExtra("user_owner_name_key"), count);
                Utils.applicationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pending--;
                        stopIfIdle();
                    }
                });
            }
        });
        // Not sticky: if the process is killed, queued jobs are not started again.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        // stopSelf with no id stops the service at once, so it is called only when the pending
        // count is zero.
        if (pending == 0) stopSelf();
    }

    @Override
    public void onDestroy() {
        // shutdown lets running and queued jobs finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Runs one start's work and returns how many files landed.
     */
    int download(Intent intent) throws IOException, InterruptedException {
        // The folder is created before the action is checked, so even an unknown action leaves an
        // owner folder.
        File folder = ownerFolder(intent.getStringExtra("user_owner_name_key"));
        ArrayList<String> ids = intent.getStringArrayListExtra("download_ids");
        String ownerId = intent.getStringExtra("user_owner_id_key");
        switch (intent.getAction()) {
            case "download_photos_by_urls":
            case "download_video_by_urls":
            case "download_audio_by_urls":
                // The three URL actions save each URL the same way. Only the action name differs.
                return saveUrls(ids, folder);
            case "download_photos_by_ids":
                return savePhotos(ids, folder);
            case "download_video_by_ids":
                return saveVideos(ids, folder);
            case "download_all_photo_in_album":
                // The album arrives as a Parcelable, and only its id is used.
                ParcableAlbumDetails album = intent.getParcelableExtra("album_id_key");
                return savePhotoList(album.getId(), FacebookPhotoDownloader.PhotoListType.ALBUM, folder);
            case "download_all_photo_by_an_user":
                return savePhotoList(ownerId, FacebookPhotoDownloader.PhotoListType.USER, folder);
            case "download_all_photo_in_collection":
                return savePhotoList(ownerId, FacebookPhotoDownloader.PhotoListType.COLLECTION, folder);
            case "download_all_photo_from_page":
                return savePagePhotos(ownerId, folder);
            default:
                Log.e(TAG, "unknown action " + intent.getAction());
                return 0;
        }
    }

    static File ownerFolder(String ownerName) {
        File folder = MediaController.getDownloadFolder();
        if (!TextUtils.isEmpty(ownerName)) {
            // Characters that are not allowed in file names become underscores: "A/B: C" becomes
            // "A_B_ C". A null or empty name uses the root download folder.
            folder = new File(folder, ownerName.replaceAll("[\\\\/:*?\"<>|]", "_").trim());
        }
        // A folder that already exists is left as it is.
        folder.mkdirs();
        return folder;
    }

    private int saveUrls(List<String> urls, File folder) {
        int count = 0;
        for (String url : urls) {
            String name = url.split("[?#]")[0];
            name = name.substring(name.lastIndexOf('/') + 1);
            // A file with the same name is overwritten.
            if (saveFile(url, new File(folder, TextUtils.isEmpty(name) ? String.valueOf(url.hashCode()) : name))) count++;
        }
        return count;
    }

    /** Finds the file to save for one photo or video id. */
    private interface Source {
        String url(FacebookPhotoDownloader downloader, String id) throws Exception;
    }

    /**
     * Saves each id's file as id plus its extension (fallbackExtension when the URL has none); an
     * id whose lookup or download fails is skipped.
     */
    private int saveByIds(List<String> ids, File folder, String fallbackExtension, Source source) throws IOException, InterruptedException {
        FacebookPhotoDownloader downloader = HQApplication.getDownloader();
        int count = 0;
        for (String id : ids) {
            try {
                String url = source.url(downloader, id);
                // A photo id 123 whose URL yields no extension is saved as 123.jpg. An empty URL
                // is skipped without counting.
                if (!TextUtils.isEmpty(url) && saveFile(url, new File(folder, id + extension(url, fallbackExtension)))) count++;
            } catch (Exception e) {
                Log.e(TAG, "id " + id, e);
            }
        }
        return count;
    }

    private int savePhotos(List<String> photoIds, File folder) throws IOException, InterruptedException {
        return saveByIds(photoIds, folder, ".jpg", (downloader, id) -> downloader.getPhotoFullSizeURL(id));
    }

    /** A video is saved in HD when it has it, else in SD. */
    private int saveVideos(List<String> videoIds, File folder) throws IOException, InterruptedException {
        return saveByIds(videoIds, folder, ".mp4",
                (downloader, id) -> Utils.unescapeThumbFacebook(Utils.getHdVideoUrl(downloader.getVideoDetailMobile(id))));
    }

    /**
     * Pages through an album, a user's photos or a collection, offset by the photos seen so far,
     * until a page comes back empty.
     */
    private int savePhotoList(String id, FacebookPhotoDownloader.PhotoListType type, File folder) throws IOException, InterruptedException {
        FacebookPhotoDownloader downloader = HQApplication.getDownloader();
        List<String> photoIds = new ArrayList<>();
        List<PhotoDetailsData> page;
        // The offset is the number of ids collected so far. Pages of 12 ask for offsets 0, 12, 24
        // and so on until one comes back empty.
        while (!(page = downloader.loadListPhotoMobile(id, photoIds.size(), type)).isEmpty()) {
            for (PhotoDetailsData photo : page) photoIds.add(photo.getId());
        }
        // All ids are collected before any download starts, so a paging failure saves nothing.
        return savePhotos(photoIds, folder);
    }

    /**
     * Pages through a page's photos by cursor until the cursor runs out.
     */
    private int savePagePhotos(String pageId, File folder) throws IOException, InterruptedException {
        FacebookPhotoDownloader downloader = HQApplication.getDownloader();
        // A non-numeric id is taken as a username and turned into the page id first.
        if (!Utils.isNumeric(pageId)) pageId = downloader.getPageIdFromUsername(pageId);
        List<String> photoIds = new ArrayList<>();
        String cursor = null;
        do {
            ListPagePhotosResponse response = downloader.getAllPhotosOfAPage(pageId, cursor);
            // A missing or empty photo list ends paging, even if the previous response gave a
            // cursor.
            if (response == null || response.getPhotos() == null || response.getPhotos().isEmpty()) break;
            for (PhotoDetailsData photo : response.getPhotos()) photoIds.add(photo.getId());
            // The next request uses this cursor. An empty cursor ends the loop after the current
            // page.
            cursor = response.getAlbumCusorLink();
        } while (!TextUtils.isEmpty(cursor));
        return savePhotos(photoIds, folder);
    }

    private static String extension(String url, String fallback) {
        String extension = Utils.getFileExtension(url);
        return TextUtils.isEmpty(extension) ? fallback : extension;
    }

    /**
     * Writes the URL's body to the file through the app's HTTP client; a failed request or a
     * failed write leaves no file behind.
     */
    private boolean saveFile(String url, File file) {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, and with it the connection, on every path out.
        try (Response response = FacebookPhotoDownloader.getHttpClient(null).newCall(request).execute()) {
            // A non-2xx status returns before the file is created, so there is nothing to delete.
            if (!response.isSuccessful()) {
                Log.e(TAG, url + ": HTTP " + response.code());
                return false;
            }
            // Both streams are closed before the scan starts, so the scanner sees the finished
            // file.
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
            // The scan makes the file visible to gallery apps. No completion callback is passed.
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, url, e);
            file.delete();
            return false;
        }
    }

    private void notifyDone(String ownerName, int count) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26. Creating a channel whose id already exists keeps the
        // existing channel, so calling this for every notification does no harm.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class);
        open.setAction(HQApplication.NOTIFICATION_DOWNLOADED_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and update one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For count 3 and owner X, 3 picks the plural form and 3 and X fill the text. With no
        // owner, the root folder name is used. Zero files gives the failure text.
        String text = count > 0 ? getResources().getQuantityString(R.plurals.downloaded_files, count, count, TextUtils.isEmpty(ownerName) ? HQApplication.FOLDER_VIDEOS : ownerName)
                : getString(R.string.download_failed);
        // The id depends on the owner name, so a later batch for the same owner replaces its
        // notification, while different owners each keep their own.
        manager.notify(CHANNEL_ID.hashCode() + (ownerName == null ? 0 : ownerName.hashCode()), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(HQApplication.FOLDER_VIDEOS)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build());
    }
}
