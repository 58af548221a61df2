/*
 * Opens the video download dialog the way the web page does, by calling the WebView's "adv"
 * JavaScript interface. The tests check its size labels, each download route, the copy action, the
 * already-saved check and the size formatter. Each openVideo call starts the app again and stores
 * the new browser in the field, which later calls use for permission, system services and strings.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import standin.Device;

import java.util.Arrays;

public class DownloadVideoDialogTest extends AppTest {
    private WebviewActivity browser;

    /**
     * The interface object is reached by reflection, since only its runtime class exposes
     * openVideo. It gets the SD URL and the video id, and the dialog is then looked up by its
     * class-name tag as a child fragment of the page fragment.
     */
    private DownloadVideoDialog openVideo(String videoId) throws Exception {
        browser = tapAndOpen(startApp(), R.id.btnNewsfeed);
        Object adv = shadowOf((android.webkit.WebView) browser.findViewById(R.id.login_webview)).getJavascriptInterface("adv");
        adv.getClass().getMethod("openVideo", String.class, String.class).invoke(adv, media("video/" + videoId + "_sd.mp4"), videoId);
        settle();
        WebviewFragment page = (WebviewFragment) browser.getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName());
        return (DownloadVideoDialog) page.getChildFragmentManager().findFragmentByTag(DownloadVideoDialog.class.getName());
    }

    private static String text(DownloadVideoDialog dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void showsSizesAndDownloadsEachStream() throws Exception {
        DownloadVideoDialog dialog = openVideo("600001");
        // Sizes are bytes over 1024 with two decimals: 60,000 gives 58.59, 150,000 gives 146.48
        // and 20,000 gives 19.53.
        assertEquals("Download SD (58.59 Kb)", text(dialog, R.id.tvDownload));
        assertEquals("Download HD (146.48 Kb)", text(dialog, R.id.tvDownloadHD));
        assertEquals("Download audio (19.53 Kb)", text(dialog, R.id.tvDownloadAudio));

        dialog.getView().findViewById(R.id.tvDownloadHD).performClick();
        allow(browser);
        dialog.getView().findViewById(R.id.tvDownloadHD).performClick();
        settle();
        // The HD download is written as a file named by the video id, while audio and SD go
        // through DownloadManager, as the later checks show.
        assertEquals(Arrays.asList("600001.mp4"), downloaded(""));

        dialog = openVideo("600001");
        dialog.getView().findViewById(R.id.tvDownloadAudio).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE));
        // Audio is queued as one DownloadManager request whose URI is the audio URL.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(media("audio/600001.m4a"), shadowOf(downloads.getRequest(0)).getUri().toString());

        dialog = openVideo("600001");
        dialog.getView().findViewById(R.id.tvCopyUrl).performClick();
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the SD URL the dialog was opened with on the clipboard.
        assertEquals(media("video/600001_sd.mp4"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anSdVideoAlreadySavedIsNotFetchedAgain() throws Exception {
        DownloadVideoDialog dialog = openVideo("600001");
        dialog.getView().findViewById(R.id.tvDownload).performClick();
        allow(browser);
        dialog.getView().findViewById(R.id.tvDownload).performClick();
        // Device.download completes the queued SD request, so the file exists when the dialog is
        // opened again.
        Device.download(shadowOf((DownloadManager) browser.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));

        openVideo("600001").getView().findViewById(R.id.tvDownload).performClick();
        assertEquals(browser.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoWithoutHdSaysNotFound() throws Exception {
        DownloadVideoDialog dialog = openVideo("600003");
        assertEquals("HD not found", text(dialog, R.id.tvDownloadHD));
        assertEquals("Audio not found", text(dialog, R.id.tvDownloadAudio));
    }

    @Test
    public void sizeTextUsesBinaryUnits() {
        // 512 / 1024 gives 0.50 Kb; 3,145,728 is 3 × 1024², giving 3.00 Mb; 1,073,741,824 is
        // 1024³, giving 1.00 Gb.
        assertEquals("0.50 Kb", DownloadVideoDialog.getStringSizeLengthFile(512));
        assertEquals("3.00 Mb", DownloadVideoDialog.getStringSizeLengthFile(3145728));
        assertEquals("1.00 Gb", DownloadVideoDialog.getStringSizeLengthFile(1073741824L));
    }
}
