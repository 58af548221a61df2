package easy.facebook.downloader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import easy.facebook.downloader.model.MediaController;

import standin.Device;
import standin.FacebookServer;

/**
 * The app on the device stand-in: the Facebook stand-in started, the host setting pointing at it
 * and the data file's first user signed in, with a fresh session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String ME = "100001";
    static FacebookServer facebook;

    @Before
    public void startDevice() throws Exception {
        facebook = Device.start(null);
        signIn(ME);
    }

    /** A media file's URL on the Facebook stand-in, such as media("video/600001_sd.mp4"). */
    static String media(String path) {
        return facebook.address() + "/scontent/" + path;
    }

    /** Signs in as the user and drops what a previous test left in the app's statics. */
    static void signIn(String userId) throws Exception {
        // Each test is a new process: JobIntentService's enqueuers still hold the last one's scheduler.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
        Device.login(userId);
        Field downloader = HQApplication.class.getDeclaredField("downloader");
        downloader.setAccessible(true);
        downloader.set(null, null);
    }

    static void settle() {
        Device.settle(Duration.ofSeconds(10));
    }

    static MainActivity startApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Taps the view and starts the activity that the tap asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tapAndOpen(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        return (T) open(from);
    }

    static Activity open(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Grants the permissions the activity asked for, as the person would. */
    static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("a permission was asked", request);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        settle();
    }

    /** The files saved under Downloads/Facebook Downloader/owner, by name. */
    static List<String> downloaded(String owner) {
        String[] names = new File(MediaController.getDownloadFolder(), owner).list();
        List<String> files = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(files);
        return files;
    }

    /** The view of the activity's fragment of the given type. */
    static View viewOf(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView listOf(FragmentActivity activity, Class<? extends Fragment> type) {
        return viewOf(activity, type).findViewById(R.id.list);
    }

    /** Scrolls the list to its end, and lets the next page load. */
    static void scrollToEnd(RecyclerView list) {
        Device.scrollToEnd(list);
        settle();
    }

    /** The first text of each row the list shows, laid out on a phone-sized screen. */
    static List<String> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(firstText(list.getChildAt(i)));
        return rows;
    }

    static String firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) return text;
            }
        }
        return null;
    }
}
