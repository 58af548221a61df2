/*
 * Exercises PhotoViewerActivity, started directly with an intent that holds a list of photo URLs,
 * a title and an optional collection URL. The title also names the download folder. The helper
 * view starts the app, builds the activity and lets pending work settle. Tests then tap toolbar
 * buttons, answer the confirm or permission steps, and check downloaded files, started intents or
 * the activity result.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class PhotoViewerActivityTest extends AppTest {
    private PhotoViewerActivity view(String collectionUrl, String... urls) {
        startApp();
        // The extra keys photo_url, title_key and collection_url are the ones the activity reads.
        // A null collectionUrl is stored as a null extra.
        Intent intent = new Intent().putStringArrayListExtra("photo_url", new ArrayList<>(Arrays.asList(urls)))
                .putExtra("title_key", "Holidays").putExtra("collection_url", collectionUrl);
        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        settle();
        return viewer;
    }

    @Test
    public void downloadsTheFullSizePhoto() throws Exception {
        // The thumbnail URLs carry a p320x320 segment and a short file name. The saved file is
        // expected under the full-size name asserted below.
        PhotoViewerActivity viewer = view(null, "https://127.0.0.1:9/p320x320/10_500003_7_n.jpg", "https://127.0.0.1:9/p320x320/10_500004_7_n.jpg");
        assertEquals("1/2", ((android.widget.TextView) viewer.findViewById(R.id.tvNumImages)).getText().toString());
        // The repost row is hidden for these remote URLs.
        assertEquals(View.GONE, viewer.findViewById(R.id.lnRepost).getVisibility());
        // For a remote URL this button leads to a download into the Holidays folder. For a local
        // file the same button deletes it, as a later test shows.
        viewer.findViewById(R.id.btnDelete).performClick();
        allow(viewer);
        assertEquals(Arrays.asList("106_500003_76_n.jpg"), downloaded("Holidays"));
    }

    @Test
    public void sharesThePhotoThroughTheFileProvider() {
        PhotoViewerActivity viewer = view(null, media("photo/p320x320/106_500003_76_n.jpg"));
        // Storage permission is granted up front, so sharing goes straight to the chooser.
        shadowOf(viewer.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.btnShare).performClick();
        settle();
        // The send intent is wrapped in a chooser. Its stream URI must use the app's file provider
        // authority.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri photo = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(viewer.getString(R.string.file_provider_authority), photo.getAuthority());
    }

    @Test
    public void wallpaperNeedsTheUpgrade() {
        PhotoViewerActivity viewer = view(null, "https://127.0.0.1:9/10_500003_7_n.jpg");
        viewer.findViewById(R.id.btnWallpapers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(viewer.getSupportFragmentManager().findFragmentByTag(UpgradeBottomSheet.class.getName()) instanceof UpgradeBottomSheet);
    }

    @Test
    public void deletesADownloadedPhotoAndReturnsItsPath() throws Exception {
        // An empty file in the Holidays download folder serves as an already downloaded photo, so
        // the viewer gets a local path.
        File photo = new File(viewerFolder(), "500003.jpg");
        new FileOutputStream(photo).close();
        PhotoViewerActivity viewer = view(null, photo.getAbsolutePath());
        shadowOf(viewer.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.findViewById(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(photo.exists());
        // Deleting finishes the viewer with RESULT_OK and returns the deleted path in the urls
        // extra.
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(Arrays.asList(photo.getAbsolutePath()), shadowOf(viewer).getResultIntent().getStringArrayListExtra("urls"));
    }

    @Test
    public void downloadsAllOfACollectionIntoItsOwnersFolder() {
        // The first path segment of the collection URL names the folder that download-all fills.
        // Eight photos are expected there.
        PhotoViewerActivity viewer = view("https://m.facebook.com/alex.morgan/posts/pcb.400002/?photo_id=500010",
                "https://127.0.0.1:9/10_500010_7_n.jpg");
        shadowOf(viewer.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.download_all).getVisibility());
        viewer.findViewById(R.id.download_all).performClick();
        settle();
        assertEquals(8, downloaded("alex.morgan").size());
    }

    @Test
    public void aUrlThatIsNoCollectionHidesDownloadAll() {
        // A photo.php address is not treated as a collection, so download-all stays hidden.
        PhotoViewerActivity viewer = view("https://m.facebook.com/photo.php?fbid=500010", "https://127.0.0.1:9/10_500010_7_n.jpg");
        assertEquals(View.GONE, viewer.findViewById(R.id.download_all).getVisibility());
    }

    /**
     * Creates the Holidays subfolder, which matches the title_key that view passes, so a test can
     * place files there before the viewer opens.
     */
    private static File viewerFolder() {
        File folder = new File(easy.facebook.downloader.model.MediaController.getDownloadFolder(), "Holidays");
        folder.mkdirs();
        return folder;
    }
}
