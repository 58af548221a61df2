/*
 * Holds app-wide state: it records the application context for static access, sets up multidex and
 * analytics at startup, and supplies a shared downloader through getDownloader. getDownloader
 * builds the downloader from the web view's stored cookies and builds a new one when it is missing
 * or older than fifteen minutes. Calls to getDownloader are serialized by the class lock, and a
 * CountDownLatch is also taken at entry and counted down in a finally block. The remaining fields
 * are shared constants for intent actions, page addresses, purchase product ids and folder names.
 */
package easy.facebook.downloader;

import android.app.Application;
import android.content.Context;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.webkit.CookieManager;

import androidx.multidex.MultiDex;

import com.google.firebase.analytics.FirebaseAnalytics;

import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.Utils;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class HQApplication extends Application {
    /**
     * Read by other screens, e.g. the purchase sheet shows its sale banner only while this is
     * true.
     */
    public static boolean isShowAds;

    public static Context context;

    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes between downloader rebuilds.
     */
    private final static long TIME_RENEW_DOWNLOADER = 15 * 60 * 1000;

    public static final String NOTIFICATION_FRIEND_ACTION = "NOTIFICATION_FRIEND_ACTION";
    public static final String NOTIFICATION_DOWNLOADED_ACTION = "NOTIFICATION_DOWNLOADED_ACTION";
    public static final String NOTIFICATION_NEWSFEED_ACTION = "NOTIFICATION_NEWSFEED_ACTION";
    public static final String NOTIFICATION_FRIEND_JSON = "NOTIFICATION_FRIEND_JSON";


    public static final String FB_TOP_STORY = "https://m.facebook.com/home.php?sk=h_nor&refid=8";
    public static final String FB_RECENT_STORY = "https://m.facebook.com/home.php?sk=h_chr";
    public static final String FB_TOP_VIDEOS_URL = "https://m.facebook.com/watch/";
    public static final String FB_WATCHED_HISTORY_ID = "https://www.facebook.com/USER_ID/allactivity?privacy_source=activity_log&log_filter=videowatch";
    public static final String FB_NEWSFEED_URL = "https://m.facebook.com/";
    public static final String FB_SAVED_VIDEOS_URL = "https://www.facebook.com/saved/?cref=28&dashboard_section=VIDEOS";
    public static final String FB_SAVED_PHOTOS_URL = "https://www.facebook.com/saved/?cref=28&dashboard_section=PHOTOS";
    public static final String PRIVACY = "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/privacy_policy.html?alt=media";

    public static final String UPGRADE_REMOVE_ADS_SKU_ID = "upgrade_remove_ads";
    public static final String UPGRADE_REMOVE_ADS_SKU_ID_SALE = "upgrade_remove_ads_sale";

    public static final String UPGRADE_REMOVE_ADS_SKU_ID_1 = "upgrade_remove_ads1";
    public static final String UPGRADE_REMOVE_ADS_SKU_ID_12 = "upgrade_remove_ads12";
    public static final String UPGRADE_REMOVE_ADS_SKU_ID_12_SALE = "upgrade_remove_ads12_sale";
    public static final String UPGRAGE_REMOVE_ADS_KEY = "hfast.facebook.download.upgrade";

    public static int NOADS_PREVIEW_TIME;

    private static FacebookPhotoDownloader downloader;

    /**
     * Time in ms of the last downloader build, compared against TIME_RENEW_DOWNLOADER.
     */
    private static long lastRenewDownloader;

    public static String FOLDER_VIDEOS = "Facebook Downloader";
    public static final String GET_Photo_SUCCESS = "get_PhotoPhoto_success";

    public static final int REMOVED_DAYS = 5;

    static CountDownLatch latch;
    public static boolean isUIUp;

    public static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed in attachBaseContext, before onCreate, so classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These static references are set only here, so code reading HQApplication.context must
        // run after the application has been created.
        context = this;
        Utils.setContext(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public synchronized static FacebookPhotoDownloader getDownloader() throws IOException, InterruptedException {
        // Creates a fresh latch when none exists or the previous one has been released; otherwise
        // waits for it to be counted down.
        if (latch == null || latch.getCount() == 0) {
            latch = new CountDownLatch(1);
        } else {
            latch.await();
        }
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String originCookie = cookieManager.getCookie("https://m.facebook.com");
            // Falls back to the www host's cookies when the mobile host has none.
            if (Utils.isEmpty(originCookie)) {
                originCookie = cookieManager.getCookie("https://www.facebook.com");
            }
            long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
            // Recreate the downloader when missing or older than the renew interval
            if (downloader == null
                    || lastRenewDownloader < currentTimeMillis - TIME_RENEW_DOWNLOADER) {
                downloader = new FacebookPhotoDownloader(originCookie, false, AppPreferences.getUserAgent(),
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.130 Safari/537.36");
                // Stamped only on rebuild, so the interval counts from the last build: built at
                // time t, a call at t + 900001 ms builds a new downloader.
                lastRenewDownloader = currentTimeMillis;
            }
        } finally {
            // Counted down even when reading cookies or building fails, so a caller waiting in the
            // await branch is released.
            latch.countDown();
        }
        return downloader;
    }


}
