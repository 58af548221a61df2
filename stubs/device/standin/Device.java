package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.VideoView;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The device's part, for the console and the tests alike (a stand-in, not the app): starts the
 * Facebook stand-in and points the app's host setting at it, signs in as the WebView would, and
 * runs the main looper, the background tasks and the services the app started until all is quiet.
 */
public final class Device {
    private static FacebookServer facebook;
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    private Device() {
    }

    /**
     * Readies the device for the app: the Facebook stand-in on the data file (null: the default
     * one) and the store's billing service, which answers unpaid.
     */
    public static FacebookServer start(String dataFile) throws IOException {
        bindBilling(new PlayStoreBilling());
        // As on a phone, the public folders (Downloads, DCIM) lie inside the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The device's media player plays any source: a minute long, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return startFacebook(dataFile);
    }

    /** Answers the app's binding to the store's billing service with the given binder. */
    public static void bindBilling(IInAppBillingService.Stub billing) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Starts the Facebook stand-in once, on the given data file (null: the default one). */
    public static synchronized FacebookServer startFacebook(String dataFile) throws IOException {
        if (facebook == null) {
            Path data = Paths.get(dataFile == null ? FacebookServer.DEFAULT_DATA : dataFile);
            facebook = new FacebookServer(data);
            facebook.start();
        }
        System.setProperty(FacebookPhotoDownloader.HOST_SETTING, facebook.address());
        return facebook;
    }

    /**
     * The sign-in stand-in: leaves the session cookie in the WebView's cookie store for
     * m.facebook.com, as Facebook's login page does after a real login.
     */
    public static void login(String userId) {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setCookie("https://m.facebook.com", "c_user=" + userId);
        cookies.setCookie("https://m.facebook.com", "xs=" + Integer.toHexString(userId.hashCode()) + "%3Asession");
    }

    /**
     * Runs the device until it is quiet: the main looper (its clock moved on as time passes), the
     * background tasks, and each service the app started, until nothing is left or the time is up.
     */
    public static void settle(Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quietRounds = 0;
        while (System.nanoTime() < end && quietRounds < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            boolean busy = startServices() || stopServices() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                Thread.sleep(busy ? 20 : 10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Scrolls the list to its end as a finger does: laid out as tall as a short screen, the list
     * scrolls itself, and its scroll listeners hear of it.
     */
    public static void scrollToEnd(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        list.scrollBy(0, 100000);
    }

    /**
     * Completes a DownloadManager request as the phone's download service does: the bytes at its
     * URL land in its destination file.
     */
    public static void download(DownloadManager.Request request) throws IOException {
        File destination = new File(shadowOf(request).getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The video views in view get their video ready, as the device's player reports it once the
     * source is loaded; a view whose video already plays is left alone.
     */
    public static void playVideos(View view) {
        if (view instanceof VideoView) {
            ShadowVideoView video = shadowOf((VideoView) view);
            if (video.getVideoURIString() != null && video.getCurrentVideoState() != ShadowVideoView.START
                    && video.getOnPreparedListener() != null) {
                video.getOnPreparedListener().onPrepared(new MediaPlayer());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) playVideos(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Fires the alarm, as its time came, and returns the broadcast it sent. */
    public static Intent fireAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Runs the work that the app enqueued for its JobIntentServices, as the job scheduler would:
     * each scheduled job's service handles the work intent (the broadcast that enqueued it).
     */
    public static boolean runJobs(Intent work) throws ReflectiveOperationException {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean ran = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(Robolectric.buildService(type).create().get(), work);
            ran = true;
        }
        return ran;
    }

    /** Destroys the services that stopped themselves; true while any still runs. */
    private static boolean stopServices() {
        for (ServiceController<? extends Service> service : new ArrayList<>(running)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                running.remove(service);
            }
        }
        return !running.isEmpty();
    }

    /** Starts, as Android would, each service that the app asked to start. */
    @SuppressWarnings("unchecked")
    private static boolean startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        boolean started = false;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // another app's service, such as the store's billing
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
                service.get().onStartCommand(intent, 0, 1);
                running.add(service);
                started = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }
}
