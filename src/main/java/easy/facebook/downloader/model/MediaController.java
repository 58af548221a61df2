package easy.facebook.downloader.model;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import easy.facebook.downloader.HQApplication;

/**
 * What has been downloaded: the owner folders under Downloads/Facebook Downloader and the photos,
 * videos and audio in each.
 */
public class MediaController {
    private static final long NEW_FOR_MILLIS = 24 * 60 * 60 * 1000L;
    private static final Comparator<File> NEWEST_FIRST = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return Long.compare(o2.lastModified(), o1.lastModified());
        }
    };

    /**
     * One downloaded file. duration is in seconds; isNew marks a file of the last day.
     */
    public static class PhotoEntry implements Serializable {
        public int bucketId;
        public long imageId;
        public long dateTaken;
        public String path;
        public String thumbPath;
        public String name;
        public long size;
        public int duration;
        public boolean isVideo;
        public boolean isAudio;
        public boolean isNew;
    }

    public static File getDownloadFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), HQApplication.FOLDER_VIDEOS);
    }

    /**
     * The owner folders, newest first, after the download folder itself when files landed there
     * directly (pasted links have no owner); none when nothing was downloaded yet.
     */
    public static ArrayList<File> loadFolders() {
        File root = getDownloadFolder();
        File[] folders = root.listFiles(File::isDirectory);
        ArrayList<File> result = new ArrayList<>(folders == null ? new ArrayList<>() : Arrays.asList(folders));
        Collections.sort(result, NEWEST_FIRST);
        if (!loadMedia(root).isEmpty()) result.add(0, root);
        return result;
    }

    /**
     * The media files of a folder, newest first. Photos are told from videos and audio by their
     * extension.
     */
    public static ArrayList<PhotoEntry> loadMedia(File folder) {
        ArrayList<PhotoEntry> entries = new ArrayList<>();
        File[] files = folder.listFiles(File::isFile);
        if (files == null) return entries;
        Arrays.sort(files, NEWEST_FIRST);
        long now = System.currentTimeMillis();
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            PhotoEntry entry = new PhotoEntry();
            entry.isAudio = name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".aac");
            entry.isVideo = entry.isAudio || name.endsWith(".mp4") || name.endsWith(".webm") || name.endsWith(".3gp");
            if (!entry.isVideo && !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".gif"))) {
                continue;
            }
            entry.path = file.getAbsolutePath();
            entry.name = file.getName();
            entry.bucketId = folder.getAbsolutePath().hashCode();
            entry.imageId = file.getAbsolutePath().hashCode();
            entry.dateTaken = file.lastModified();
            entry.size = file.length();
            entry.isNew = now - file.lastModified() < NEW_FOR_MILLIS;
            if (entry.isVideo) entry.duration = readDuration(file);
            entries.add(entry);
        }
        return entries;
    }

    private static int readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return millis == null ? 0 : (int) (Long.parseLong(millis) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
