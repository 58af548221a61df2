/*
 * Runs the app under Robolectric from command lines read from a script file or standard input.
 * main turns its arguments into system properties and runs run as a single JUnit test. run
 * launches MainActivity, then passes each line to command and calls afterCommand after it.
 * afterCommand settles the device, runs queued jobs, and opens or closes activities on the
 * console's own back stack for up to five rounds. It then completes download requests and prints
 * the screen, where toastsSeen and downloadsSeen hold back what was already shown and events
 * gathers lines for the next print.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import easy.facebook.downloader.MainActivity;

/**
 * The device console (a stand-in for a phone, not part of the app): launches the app under
 * Robolectric as Android does, with the Facebook and billing stand-ins, then reads commands from
 * standard input or a file and prints the screen after each. Run through stubs/console.sh.
 *
 * <pre>
 * login ID        sign in as the data file's user ID
 * tap TEXT|ID     tap a view or list row by id name or visible text (popup, dialog, screen, then
 *                 notifications); TEXT#N or ID#N taps the N-th match, such as photo#3
 * type ID TEXT    type into a field (a rating bar takes the number of stars)
 * menu ID         an options or action-mode menu item
 * back            the back key
 * allow           grant the permissions the screen asked for
 * page URL        the in-app browser reports loading URL
 * js METHOD ARG.. the page's script calls the browser's "adv" interface
 * scroll ID       scroll list ID to its end, as a finger does
 * download URL    the in-app browser hands a file link to the app's download listener
 * boot | alarm    deliver the boot broadcast, or fire the scheduled alarm
 * screen          print the screen again
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConsole {
    private static final Duration SETTLE = Duration.ofSeconds(15);
    private final Deque<Screen> stack = new ArrayDeque<>();
    private int toastsSeen, downloadsSeen, downloadsDone;
    private final List<String> events = new ArrayList<>();
    private Intent lastBroadcast;
    private final java.util.Map<WebView, String> pages = new java.util.WeakHashMap<>();
    private final java.util.Map<WebView, Integer> moves = new java.util.WeakHashMap<>();

    /** One activity on the back stack and the request it was started for. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /** The screen goes here; what the app prints goes to standard error. */
    private static final java.io.PrintStream screen = System.out;

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i]) && i + 1 < args.length) System.setProperty("console.data", args[++i]);
            else System.setProperty("console.script", args[i]);
        }
        Result result = new JUnitCore().run(Request.method(DeviceConsole.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        System.setOut(System.err);
        FacebookServer facebook = Device.start(System.getProperty("console.data"));
        events.add("Facebook stand-in at " + facebook.address() + " (media under " + facebook.address() + "/scontent/)");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app().getPackageName(), MainActivity.class.getName());
        stack.push(new Screen(Robolectric.buildActivity(MainActivity.class, launch).setup(), launch, -1));
        afterCommand();
        String script = System.getProperty("console.script");
        try (BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                screen.println("> " + line);
                try {
                    command(line);
                } catch (RuntimeException e) {
                    screen.println("error: " + e);
                }
                afterCommand();
            }
        }
    }

    // ---- commands ---------------------------------------------------------------------------

    private void command(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "login":
                Device.login(rest);
                events.add("signed in as " + rest);
                break;
            case "tap":
                tap(rest);
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                View view = findById(parts[0]);
                if (view instanceof RatingBar) ((RatingBar) view).setRating(Float.parseFloat(parts[1]));
                else ((EditText) view).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "menu":
                menu(rest);
                break;
            case "back":
                back();
                break;
            case "allow":
                allow();
                break;
            case "page":
                page(rest);
                break;
            case "js":
                js(rest.split("\\s+"));
                break;
            case "scroll": {
                View list = findById(rest);
                if (!(list instanceof RecyclerView)) throw new IllegalArgumentException(rest + " is no list");
                Device.scrollToEnd((RecyclerView) list);
                break;
            }
            case "download":
                download(rest);
                break;
            case "boot":
                lastBroadcast = new Intent(Intent.ACTION_BOOT_COMPLETED);
                // Android lets only the system send the boot-completed broadcast; here the app's
                // own context sends it, and the intent is kept so runJobs can hand it to any work
                // it enqueued.
                app().sendBroadcast(lastBroadcast);
                break;
            case "alarm":
                alarm();
                break;
            case "screen":
                break;
            default:
                screen.println("unknown command: " + words[0]);
        }
    }

    private void tap(String target) throws Exception {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && click(popup.getContentView(), target)) return;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && click(dialog.getWindow().getDecorView(), target)) return;
        if (!stack.isEmpty() && click(content(top()), target)) return;
        for (Notification notification : notifications()) {
            // Only the content intent is sent: unlike the system's notification shade, this never
            // cancels an auto-cancel notification, so it stays listed.
            if (target.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
                    || target.equalsIgnoreCase(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                notification.contentIntent.send();
                return;
            }
        }
        screen.println("nothing to tap: " + target);
    }

    /** Clicks the view in root whose id name or text is target; false when there is none. */
    private boolean click(View root, String target) {
        expandLists(root);
        View view = find(root, target);
        if (view == null) return false;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return true;
            }
            if (v.hasOnClickListeners() || v.isClickable() || v instanceof CompoundButton) {
                v.performClick();
                return true;
            }
        }
        view.performClick();
        return true;
    }

    /** The view whose id name or text is target; "target#N" names the N-th such view. */
    private View find(View root, String target) {
        int nth = 1;
        java.util.regex.Matcher numbered = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(target);
        if (numbered.matches()) {
            target = numbered.group(1);
            nth = Integer.parseInt(numbered.group(2));
        }
        List<View> found = new ArrayList<>();
        collect(root, target, found);
        return found.size() >= nth ? found.get(nth - 1) : null;
    }

    private void collect(View view, String target, List<View> found) {
        if (!shown(view)) return;
        String label = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (target.equals(idName(view)) || target.equalsIgnoreCase(label)) found.add(view);
        if (view instanceof ViewGroup) {
            for (View child : children((ViewGroup) view)) collect(child, target, found);
        }
    }

    private View findById(String idName) {
        requireScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = null;
        if (dialog != null && dialog.isShowing()) view = find(dialog.getWindow().getDecorView(), idName);
        if (view == null) view = find(content(top()), idName);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    private void menu(String idName) {
        requireScreen();
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(idName, "id", "android");
        ActionMode mode = actionMode(activity);
        if (mode != null && mode.getMenu().findItem(id) != null) {
            MenuBuilder menu = (MenuBuilder) mode.getMenu();
            menu.performItemAction(menu.findItem(id), 0);
        } else if (!shadowOf(activity).clickMenuItem(id)) {
            screen.println("no menu item " + idName);
        }
    }

    private void back() {
        requireScreen();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ActionMode mode = actionMode(top());
        if (popup != null && popup.isShowing()) popup.dismiss();
        else if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
        else if (mode != null) mode.finish();
        else top().onBackPressed();
    }

    private void allow() {
        requireScreen();
        Activity activity = top();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            screen.println("no permission was asked");
            return;
        }
        // Every requested permission is granted, with no way to deny one, and the result reaches
        // the activity at once; on a phone the permission dialog pauses the activity first and it
        // resumes after the answer.
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        events.add("granted " + String.join(", ", request.requestedPermissions));
    }

    /** The in-app browser loads url: the page client may take it over, else it starts and ends. */
    private void page(String url) {
        requireScreen();
        WebView webView = webView(content(top()));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A WebView does not ask shouldOverrideUrlLoading about the app's own loadUrl calls; here
        // each page command goes through it first, as a link tapped inside the page would, and the
        // client may claim it.
        if (client.shouldOverrideUrlLoading(webView, url)) return;
        webView.loadUrl(url);
        shadowOf(webView).pushEntryToHistory(url);
        pages.put(webView, url);
        // Nothing is fetched, and the start and finish callbacks run at once, in that order and
        // with no favicon, whereas a WebView reports them later from its own loading.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    private void js(String[] words) throws Exception {
        requireScreen();
        Object adv = shadowOf(webView(content(top()))).getJavascriptInterface("adv");
        for (Method method : adv.getClass().getMethods()) {
            if (!method.getName().equals(words[0]) || method.getParameterCount() != words.length - 1) continue;
            Object[] args = new Object[words.length - 1];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                String word = words[i + 1];
                args[i] = type == int.class ? Integer.parseInt(word) : type == boolean.class ? Boolean.parseBoolean(word)
                        : type == String[].class ? word.split(",") : "''".equals(word) ? "" : word;
            }
            // The method runs on the thread that reads the commands, whereas a WebView calls its
            // JavaScript interface methods on a background thread. Arguments come from splitting
            // the line on spaces, so a string argument cannot hold one, and '' gives an empty
            // string.
            Object result = method.invoke(adv, args);
            if (method.getReturnType() != void.class) screen.println("js returned " + result);
            return;
        }
        screen.println("no js method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** The browser hands a file link to the app's download listener, with what the server says of it. */
    private void download(String url) throws Exception {
        requireScreen();
        WebView webView = webView(content(top()));
        HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
        head.setRequestMethod("HEAD");
        long length = head.getContentLengthLong();
        String disposition = head.getHeaderField("Content-Disposition");
        head.disconnect();
        // A WebView passes the mimetype the server sent with the response; here it is guessed from
        // the URL's file name, and only the length and Content-Disposition come from a HEAD
        // request.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, webView.getSettings().getUserAgentString(),
                disposition, URLConnection.guessContentTypeFromName(url), length);
    }

    private void alarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm == null) {
            screen.println("no alarm is scheduled");
            return;
        }
        lastBroadcast = Device.fireAlarm(alarm);
    }

    // ---- the device between commands -------------------------------------------------------

    private void afterCommand() throws Exception {
        reportMove();
        for (int round = 0; round < 5; round++) {
            Device.settle(SETTLE);
            if (!stack.isEmpty()) Device.playVideos(content(top()));
            boolean changed = Device.runJobs(lastBroadcast) | openStarted() | closeFinished();
            if (!changed) break;
        }
        // The phone's download service completes what was handed to it.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        // Downloads complete here in request order and synchronously, between commands. No
        // download-complete broadcast is sent, and a failure only becomes a printed event.
        for (; downloadsDone < downloads.getRequestCount(); downloadsDone++) {
            try {
                Device.download(downloads.getRequest(downloadsDone));
            } catch (java.io.IOException e) {
                events.add("download failed: " + e);
            }
        }
        printScreen();
    }

    /** A browser that went back or forward tells its client of the page it lands on, as for a page it loads. */
    private void reportMove() {
        WebView webView = stack.isEmpty() ? null : webView(content(top()));
        if (webView == null) return;
        int moved = shadowOf(webView).getGoBackInvocations() + shadowOf(webView).getGoForwardInvocations();
        Integer seen = moves.put(webView, moved);
        if (moved == (seen == null ? 0 : seen)) return;
        String url = webView.getUrl();
        pages.put(webView, url);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** Opens the activities the app started; other apps' intents are shown on the screen. */
    private boolean openStarted() {
        boolean opened = false;
        List<Intent> intents = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        ShadowActivity.IntentForResult forResult;
        while (!stack.isEmpty() && (forResult = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            intents.add(forResult.intent);
            codes.add(forResult.requestCode);
        }
        // The application's list holds every start, the top activity's ones too: those are kept once.
        List<Intent> fromTop = new ArrayList<>(intents);
        Intent started;
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            Intent same = null;
            for (Intent intent : fromTop) if (intent.filterEquals(started)) same = intent;
            if (same != null) {
                fromTop.remove(same);
                continue;
            }
            intents.add(started);
            codes.add(-1);
        }
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            // Activities of other apps, the system's permission screen among them, never open
            // here: their intents are only listed as events.
            if (intent.getComponent() == null || !app().getPackageName().equals(intent.getComponent().getPackageName())) {
                events.add("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())
                        ? "asks for permission: " + String.join(", ", intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                        : "intent sent: " + describe(intent));
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.peek().controller;
                if (previous != null) previous.pause();
                stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), intent, codes.get(i)));
                if (previous != null) previous.stop();
                opened = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return opened;
    }

    /** Closes the finished activities on top, handing each result to the one below. */
    private boolean closeFinished() {
        boolean closed = false;
        while (!stack.isEmpty() && top().isFinishing()) {
            Screen done = stack.pop();
            // The finished activity is destroyed before the one below restarts, whereas Android
            // resumes the one below before it stops and destroys the finished one.
            done.controller.pause().stop().destroy();
            closed = true;
            if (stack.isEmpty()) break;
            if (done.requestCode >= 0) {
                shadowOf(top()).receiveResult(done.intent, shadowOf(done.activity()).getResultCode(),
                        shadowOf(done.activity()).getResultIntent());
            }
            stack.peek().controller.restart().resume();
        }
        return closed;
    }

    // ---- the screen ---------------------------------------------------------------------------

    private void printScreen() {
        StringBuilder out = new StringBuilder();
        if (stack.isEmpty()) out.append("== (the app is closed)\n");
        else printActivity(top(), out);
        printSystem(out);
        screen.print(out);
        screen.flush();
    }

    private void printActivity(Activity activity, StringBuilder out) {
        out.append("== ").append(activity.getClass().getSimpleName());
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                && ((AppCompatActivity) activity).getSupportActionBar().isShowing()) {
            androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            out.append(" | ").append(bar.getTitle());
            if (bar.getSubtitle() != null) out.append(" | ").append(bar.getSubtitle());
        }
        out.append('\n');
        ActionMode mode = actionMode(activity);
        if (mode != null) out.append("action mode: ").append(mode.getTitle()).append('\n');
        printViews(content(activity), out, "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            printViews(dialog.getWindow().getDecorView(), out, "  ");
        }
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            out.append("popup:\n");
            printViews(popup.getContentView(), out, "  ");
        }
    }

    /** What the system shows beside the app: toasts, notifications, alarms, downloads, files. */
    private void printSystem(StringBuilder out) {
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.append("toast: ").append(toastText(toasts.get(i))).append('\n');
        }
        toastsSeen = toasts.size();
        for (Notification notification : notifications()) {
            out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" - ")
                    .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            out.append("alarm: ").append(new java.util.Date(alarm.triggerAtTime)).append(alarm.interval > 0
                    ? ", every " + Duration.ofMillis(alarm.interval).toHours() + " hours" : "").append('\n');
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        for (int id = downloadsSeen; id < downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            out.append("download request: ").append(shadowOf(request).getUri()).append(" -> ")
                    .append(shadowOf(request).getDestination()).append('\n');
        }
        downloadsSeen = downloads.getRequestCount();
        for (String event : events) out.append(event).append('\n');
        events.clear();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Facebook Downloader");
        TreeSet<String> files = new TreeSet<>();
        listFiles(folder, folder.getName(), files);
        if (!files.isEmpty()) out.append("files:\n");
        for (String file : files) out.append("  ").append(file).append('\n');
    }

    private void printViews(View view, StringBuilder out, String indent) {
        if (!shown(view)) return;
        if (view instanceof RecyclerView || view instanceof AdapterView) {
            ViewGroup list = (ViewGroup) view;
            expandLists(list);
            out.append(indent).append("list [").append(idName(list)).append("] ").append(list.getChildCount()).append(" rows\n");
            int number = 0;
            for (View row : children(list)) {
                List<String> texts = new ArrayList<>();
                collectTexts(row, texts);
                out.append(indent).append("  ").append(++number).append(". ").append(String.join(" | ", texts)).append('\n');
            }
            return;
        }
        String text = text(view);
        String id = idName(view);
        if (view instanceof WebView) text = "web page " + webPage((WebView) view);
        if (view instanceof android.widget.VideoView) text = "playing " + shadowOf((android.widget.VideoView) view).getVideoURIString();
        if (text != null && !text.isEmpty()) {
            out.append(indent).append(id != null ? "[" + id + "] " : "").append(text).append('\n');
        } else if (id != null && (view instanceof ImageView || view.hasOnClickListeners() || view instanceof EditText)) {
            out.append(indent).append('[').append(id).append("]").append(view.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (View child : children((ViewGroup) view)) printViews(child, out, indent);
        }
    }

    /**
     * The page the browser is on; a script it ran since is noted, not printed. Each page it loaded
     * goes into its history, as a browser keeps it, for back and next.
     */
    private String webPage(WebView webView) {
        String last = shadowOf(webView).getLastLoadedUrl();
        boolean script = last != null && last.startsWith("javascript:");
        String url = webView.getUrl();
        WebHistoryItem current = webView.copyBackForwardList().getCurrentItem();
        if (url != null && !url.startsWith("javascript:")) {
            // A page enters the browser's history when the screen is printed and its URL differs
            // from the current item, not when the WebView loads it.
            if (current == null || !url.equals(current.getUrl())) shadowOf(webView).pushEntryToHistory(url);
            pages.put(webView, url);
        }
        return pages.get(webView) + (script ? " (ran a page script)" : "");
    }

    private void collectTexts(View view, List<String> texts) {
        if (!shown(view)) return;
        String text = text(view);
        if (text != null && !text.isEmpty()) texts.add(text);
        else if (idName(view) != null && (!(view instanceof ViewGroup) || view.hasOnClickListeners())) texts.add("[" + idName(view) + "]");
        if (view instanceof ViewGroup) for (View child : children((ViewGroup) view)) collectTexts(child, texts);
    }

    private static String text(View view) {
        if (view instanceof RatingBar) return ((RatingBar) view).getRating() + " stars";
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            String value = field.getText().length() > 0 ? field.getText().toString() : "(" + (field.getHint() == null ? "" : field.getHint()) + ")";
            return field.getError() != null ? value + " ! " + field.getError() : value;
        }
        if (view instanceof CompoundButton) return (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + ((TextView) view).getText();
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        return null;
    }

    private static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The children a person sees: of a ViewPager, only the page at its current item. */
    private static List<View> children(ViewGroup group) {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A ViewPager also keeps its neighbouring pages attached; those are left out so that
            // only the page a person sees is printed or tapped.
            if (group instanceof ViewPager && !current((ViewPager) group, child)) continue;
            children.add(child);
        }
        return children;
    }

    /** Whether child is a pager's decor or the page at its current item, by the position the pager gave it. */
    private static boolean current(ViewPager pager, View child) {
        ViewPager.LayoutParams params = (ViewPager.LayoutParams) child.getLayoutParams();
        try {
            Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return params.isDecor || position.getInt(params) == pager.getCurrentItem();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lays each list out tall enough that every row it holds has its view. */
    private static void expandLists(View view) {
        if (view instanceof RecyclerView) {
            // The list is measured 20000 pixels tall so that it binds a view for every row,
            // whereas a phone's screen only holds the rows that fit.
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(view.getWidth(), 320), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + view.getMeasuredWidth(), view.getTop() + 20000);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) expandLists(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        if (view == null) throw new IllegalStateException("no web page on the screen");
        return null;
    }

    private static ActionMode actionMode(Activity activity) {
        if (!(activity instanceof AppCompatActivity)) return null;
        try {
            Object delegate = ((AppCompatActivity) activity).getDelegate();
            for (Class<?> type = delegate.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == ActionMode.class && field.getName().equals("mActionMode")) {
                        field.setAccessible(true);
                        return (ActionMode) field.get(delegate);
                    }
                }
            }
        } catch (IllegalAccessException ignored) {
        }
        return null;
    }

    private static String toastText(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(Shadow.extract(toast)));
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for " + (inner == null ? "?" : describe(inner));
        }
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.getType() != null) text.append(" type ").append(intent.getType());
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                text.append(' ').append(key.replace("android.intent.extra.", "")).append('=')
                        .append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.toString();
    }

    private static void listFiles(File file, String path, TreeSet<String> into) {
        File[] children = file.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) listFiles(child, path + "/" + child.getName(), into);
            else into.add(path + "/" + child.getName() + " (" + child.length() + " bytes)");
        }
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static View content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    private void requireScreen() {
        if (stack.isEmpty()) throw new IllegalStateException("the app is not on the screen");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
