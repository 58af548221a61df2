/*
 * Tests WebviewActivity opened from the newsfeed button, reaching through the WebView's shadow to
 * its client, its download listener and the JavaScript interface registered as adv. openNewsfeed
 * stores the activity and its WebView in the fields that adv and every test read, so each test
 * calls it first. The tests cover link routing, downloads, error handling, the fragment's own URL
 * handling and the calls page scripts make through adv.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WebviewActivityTest extends AppTest {
    private WebviewActivity browser;
    private WebView web;

    private WebviewActivity openNewsfeed() throws Exception {
        browser = tapAndOpen(startApp(), R.id.btnNewsfeed);
        web = browser.findViewById(R.id.login_webview);
        return browser;
    }

    /**
     * The test holds the interface object only as Object, so its methods are found and invoked by
     * reflection.
     */
    private Object adv() {
        return shadowOf(web).getJavascriptInterface("adv");
    }

    @Test
    public void browserNavigatesAndSendsOtherSitesOut() throws Exception {
        openNewsfeed();
        assertEquals("Newsfeed", browser.getTitle().toString());
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link on the desktop host is intercepted and reloaded on the mobile host with the same
        // path.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.facebook.com/100002/photos"));
        settle();
        assertEquals("https://m.facebook.com/100002/photos", shadowOf(web).getLastLoadedUrl());

        // A link to another site leaves the app as an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(web, "https://example.org/news");
        Intent out = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/news", out.getDataString());

        // The download is requested twice with allow in between. The file is checked after the
        // second request has settled.
        shadowOf(web).getDownloadListener().onDownloadStart(media("video/600001_sd.mp4"), "", "", "video/mp4", 60000);
        allow(browser);
        shadowOf(web).getDownloadListener().onDownloadStart(media("video/600001_sd.mp4"), "", "", "video/mp4", 60000);
        settle();
        assertTrue(downloaded("").contains("600001_sd.mp4"));

        // Home reloads the mobile start page, and cancel finishes the activity.
        browser.findViewById(R.id.btnHome).performClick();
        settle();
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        browser.findViewById(R.id.btnCancel).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aFailedImageLeavesThePageAlone() throws Exception {
        openNewsfeed();
        // A GET for an image that is not the main frame, as a page subresource would be.
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(media("photo/p320x320/106_500003_76_n.jpg")); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The error argument is null. A failed subresource must not cause a reload.
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksAreRewrittenOrOpenedInTheApp() throws Exception {
        openNewsfeed();
        WebviewFragment page = (WebviewFragment) browser.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName());
        // An outgoing redirect link is unwrapped from its encoded u parameter. A video target
        // opens PlayVideoActivity with the decoded address.
        assertTrue(page.handleOverridingUrl(web, "https://lm.facebook.com/l.php?u=https%3A%2F%2Fcdn.example%2Fclip.mp4&h=x"));
        Intent player = shadowOf(browser).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://cdn.example/clip.mp4", player.getStringExtra("video_url_key"));

        // A direct image URL, query included, opens the photo viewer with just that URL.
        assertTrue(page.handleOverridingUrl(web, "https://cdn.example/a.jpg?x=1"));
        assertEquals(Arrays.asList("https://cdn.example/a.jpg?x=1"),
                shadowOf(browser).getNextStartedActivity().getStringArrayListExtra("photo_url"));

        // Links on the site itself are not handled here (false), so the WebView loads them.
        assertEquals(false, page.handleOverridingUrl(web, "https://m.facebook.com/groups/300001"));
    }

    @Test
    public void pageScriptOpensTheViewerTheVideoDialogAndTheFullSizePhoto() throws Exception {
        openNewsfeed();
        // Starting a photo page makes the download button visible.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://m.facebook.com/photo.php?fbid=500003", null);
        settle();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.btnDownloadFB).getVisibility());

        // openPhoto2 takes the URL array, the index to show and a title. Index 1 of two images
        // makes the counter read 2/2.
        adv().getClass().getMethod("openPhoto2", String[].class, int.class, String.class)
                .invoke(adv(), new String[]{"https://127.0.0.1:9/1.jpg", "https://127.0.0.1:9/2.jpg"}, 1, "Album");
        PhotoViewerActivity viewer = (PhotoViewerActivity) open(browser);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.tvNumImages)).getText().toString());

        // A view_full_size path is resolved to the full-size image before the viewer opens, so
        // settle must run first.
        adv().getClass().getMethod("openPhoto", String.class, String.class).invoke(adv(), "/photo/view_full_size/?fbid=500003&ref=x", "Downloader");
        settle();
        PhotoViewerActivity fullSize = (PhotoViewerActivity) open(browser);
        assertTrue(fullSize.urls.get(0).endsWith("/scontent/photo/106_500003_76_n.jpg"));

        // openVideo shows a DialogFragment inside the child manager of the first fragment and does
        // not start the player.
        adv().getClass().getMethod("openVideo", String.class, String.class).invoke(adv(), media("video/600003_sd.mp4"), "600003");
        settle();
        assertTrue(browser.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0) instanceof DialogFragment);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
