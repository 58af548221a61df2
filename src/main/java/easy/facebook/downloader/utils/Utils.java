package easy.facebook.downloader.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/**
 * App-wide helpers. setContext must run first (HQApplication.onCreate calls it): it keeps the
 * application context, a main-thread handler and the display size.
 */
public class Utils {
    public static final String NEW_CHROME_WEBVIEW = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.136 Mobile Safari/537.36";

    public static Context applicationContext;
    public static Handler applicationHandler;
    public static Point displaySize = new Point();
    private static float density = 1;

    private static final Pattern IMAGE_SIZE = Pattern.compile("[/_=][ps]\\d+x\\d+");
    private static final Pattern EXTENSION = Pattern.compile("\\.([a-zA-Z0-9]{2,4})$");

    public static void setContext(Context context) {
        applicationContext = context.getApplicationContext();
        applicationHandler = new Handler(Looper.getMainLooper());
        DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();
        density = metrics.density;
        displaySize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static int dp(float value) {
        return value == 0 ? 0 : (int) Math.ceil(density * value);
    }

    public static boolean isTablet() {
        return applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Runs the task on the shared thread pool, so tasks do not wait for each other.
     */
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static boolean isNumeric(String text) {
        return !isEmpty(text) && text.matches("\\d+");
    }

    public static Map<String, String> getQueryParams(String url) {
        return android.facebook.downloader.apidownload.Utils.getQueryParams(url);
    }

    public static String unescapeThumbFacebook(String url) {
        return android.facebook.downloader.apidownload.Utils.unescapeFacebook(url);
    }

    /**
     * The best stream of a video: its HD source, else its SD source.
     */
    public static String getHdVideoUrl(VideoDetailsData video) {
        if (video == null) return null;
        return !isEmpty(video.getHd_src()) ? video.getHd_src() : video.getSrc();
    }

    public static String getImageURLForIdLarge(String id) {
        return "https://graph.facebook.com/" + id + "/picture?type=large";
    }

    /**
     * The photo id in a Facebook image file name such as 12_3456_78_n.jpg: its second number.
     */
    public static String getPhotoIdFromImageUrl(String url) {
        String name = url.split("\\?")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        String[] parts = name.split("_");
        return parts.length > 1 ? parts[1] : parts[0];
    }

    /**
     * Whether an image URL asks for a resized copy (a size such as /p320x320/ or _s130x130).
     */
    public static boolean checkIfPhotoUrlIsNotFullSize(String url) {
        return url != null && IMAGE_SIZE.matcher(url).find();
    }

    /**
     * The extension of the URL's file with its dot, such as ".mp4", or "" when it has none.
     */
    public static String getFileExtension(String url) {
        if (url == null) return "";
        Matcher matcher = EXTENSION.matcher(url.split("[?#]")[0]);
        return matcher.find() ? "." + matcher.group(1).toLowerCase(Locale.US) : "";
    }

    /**
     * Downloads an image through the app's HTTP client; null when it cannot be had.
     */
    public static Bitmap getImage(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            try (Response response = FacebookPhotoDownloader.getHttpClient(null).newCall(request).execute()) {
                if (!response.isSuccessful()) return null;
                byte[] bytes = response.body().bytes();
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The three pictures side by side, each scaled to the height of the first.
     */
    public static Bitmap combine3Bitmap(Bitmap first, Bitmap second, Bitmap third) {
        int size = first.getHeight();
        Bitmap result = Bitmap.createBitmap(size * 3, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Bitmap[] bitmaps = {first, second, third};
        for (int i = 0; i < 3; i++) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(bitmaps[i], size, size, true), size * i, 0, null);
        }
        return result;
    }

    public static void enableSystemTranslucentStatusBar(Activity activity, boolean translucentNavigation) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (translucentNavigation) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", text));
    }

    public static boolean isConnectToInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStringFromLong(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Seconds as m:ss, or h:mm:ss from an hour on. For example 125 gives "2:05".
     */
    public static String getDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int rest = seconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.US, "%d:%02d", minutes, rest);
    }

    /**
     * The days left in a span of milliseconds, counting a started day, as "1 DAY" or "3 DAYS".
     */
    public static String getExpireDays(long millis) {
        long days = Math.max(1, (millis + 86399999L) / 86400000L);
        return days + (days == 1 ? " DAY" : " DAYS");
    }

    public static String getDeviceInfo(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) {
        }
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\nApp version: " + version;
    }

    /**
     * Deletes each path: a file, or a folder with all it holds.
     */
    public static void deletePhotos(List<String> paths) {
        for (String path : paths) {
            delete(new File(path));
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
