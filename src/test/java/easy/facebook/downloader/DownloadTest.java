/*
 * Drives the per-user media tabs and the download job through the UI, then checks which files end
 * up in each owner's download folder. The tabs helper opens the tab screen for an id and display
 * name and switches its pager. The download helper taps the download entry of a selection's action
 * mode. The tests cover selecting by row or by button, the unpaid limits of five photos and two
 * videos, the upgrade sheet for download all, the paid download-all counts and a source that
 * fails. The paid case binds PaidBilling before the app starts, so the purchase query already sees
 * the upgrade.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import easy.facebook.downloader.utils.AppPreferences;
import standin.Device;
import standin.PlayStoreBilling;

public class DownloadTest extends AppTest {
    /** The store's answer for a user who bought the upgrade; only tests may give it. */
    static class PaidBilling extends PlayStoreBilling {
        /**
         * Takes the base reply and appends one owned item, so the item list and the purchase data
         * list grow together and stay aligned index by index.
         */
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle reply = super.getPurchases(apiVersion, packageName, type, continuationToken);
            reply.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(HQApplication.UPGRADE_REMOVE_ADS_SKU_ID);
            reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"upgrade_remove_ads\"}");
            return reply;
        }
    }

    /**
     * Starts the tab screen from main with the user_id and user_name extras, takes the activity it
     * opened and switches its pager. The tests use page 1 for the photo list and page 2 for the
     * video list. settle runs last, so the page's list is loaded before the caller reads it.
     */
    private UserVideoPhotoTabActivity tabs(MainActivity main, String id, String name, int tab) throws Exception {
        main.startActivity(new Intent(main, UserVideoPhotoTabActivity.class).putExtra("user_id", id).putExtra("user_name", name));
        UserVideoPhotoTabActivity tabs = (UserVideoPhotoTabActivity) open(main);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(tab);
        settle();
        return tabs;
    }

    /**
     * The action mode's menu is cast to MenuBuilder because performItemAction runs the same
     * handler as a tap on the download entry; settle then lets the queued work finish before files
     * are checked.
     */
    private static void download(ActionMode mode) {
        MenuBuilder menu = (MenuBuilder) mode.getMenu();
        menu.performItemAction(menu.findItem(R.id.ic_download), 0);
        settle();
    }

    @Test
    public void selectedPhotosLandInTheOwnersFolder() throws Exception {
        UserVideoPhotoTabActivity tabs = tabs(startApp(), "100002", "Jamie Reyes", 1);
        RecyclerView photos = listOf(tabs, PhotosListFragment.class);
        rows(photos);
        // Photo rows are selected by a tap on the row itself, and the action mode title counts the
        // selection.
        for (int row = 0; row < 3; row++) photos.getChildAt(row).performClick();
        assertEquals("3 Selected", tabs.mActionMode.getTitle().toString());
        // The download entry is tapped twice with allow in between, so the asserted files come
        // from the tap made after allow.
        download(tabs.mActionMode);
        allow(tabs);
        download(tabs.mActionMode);
        // Files are named by photo id, in order, inside a folder named after the owner's display
        // name.
        assertEquals(Arrays.asList("500024.jpg", "500025.jpg", "500026.jpg"), downloaded("Jamie Reyes"));
    }

    @Test
    public void unpaidSelectionStopsAtFivePhotosAndTwoVideos() throws Exception {
        UserVideoPhotoTabActivity tabs = tabs(startApp(), "100001", "Alex Morgan", 1);
        RecyclerView photos = listOf(tabs, PhotosListFragment.class);
        rows(photos);
        // Six taps give only five selected; the sixth is refused with the toast checked below.
        for (int row = 0; row < 6; row++) photos.getChildAt(row).performClick();
        assertEquals("5 Selected", tabs.mActionMode.getTitle().toString());
        assertEquals("You can select 5 photos at most. Upgrade to select more.", ShadowToast.getTextOfLatestToast());

        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        RecyclerView videos = listOf(tabs, VideosByUserFragment.class);
        rows(videos);
        // Video rows are selected through their select button rather than the row, because a tap
        // on the row opens the player, as the HD test shows.
        for (int row = 0; row < 3; row++) videos.getChildAt(row).findViewById(R.id.select_btn).performClick();
        assertEquals("2 Selected", tabs.mActionModeVideo.getTitle().toString());
        assertEquals("You can select 2 videos at most. Upgrade to select more.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectedVideosLandInHdWhenThereIsOne() throws Exception {
        UserVideoPhotoTabActivity tabs = tabs(startApp(), "100001", "Alex Morgan", 2);
        // Write permission is granted up front, so a single tap on download is enough here.
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView videos = listOf(tabs, VideosByUserFragment.class);
        rows(videos);
        videos.getChildAt(1).findViewById(R.id.select_btn).performClick();
        videos.getChildAt(2).findViewById(R.id.select_btn).performClick();
        download(tabs.mActionModeVideo);
        assertEquals(Arrays.asList("600002.mp4", "600003.mp4"), downloaded("Alex Morgan"));
        // The sizes tell the streams apart: the dialog test shows video 600001 with HD at 150,000
        // bytes and SD at 60,000. Video 600003 has no HD stream, so it is saved at the SD size.
        assertEquals(150_000, new java.io.File(easy.facebook.downloader.model.MediaController.getDownloadFolder(), "Alex Morgan/600002.mp4").length());
        assertEquals(60_000, new java.io.File(easy.facebook.downloader.model.MediaController.getDownloadFolder(), "Alex Morgan/600003.mp4").length());

        // With nothing selected, a tap on a video row starts the player activity.
        videos.getChildAt(0).performClick();
        assertEquals(PlayVideoActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadAllNeedsTheUpgradeWhileUnpaid() throws Exception {
        UserVideoPhotoTabActivity tabs = tabs(startApp(), "100002", "Jamie Reyes", 1);
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // While unpaid, download all opens the upgrade sheet, found by its class-name tag, and
        // saves nothing.
        shadowOf(tabs).clickMenuItem(R.id.download_all);
        settle();
        assertNotNull(tabs.getSupportFragmentManager().findFragmentByTag(UpgradeBottomSheet.class.getName()));
        assertTrue(downloaded("Jamie Reyes").isEmpty());
    }

    @Test
    public void paidDownloadAllSavesEveryPhotoOfAUserAnAlbumAndAPage() throws Exception {
        // Billing is bound before startApp so the purchase query made at start already returns the
        // upgrade, as the next assertion checks.
        Device.bindBilling(new PaidBilling());
        MainActivity main = startApp();
        assertTrue(AppPreferences.isUpgraded());
        UserVideoPhotoTabActivity tabs = tabs(main, "100002", "Jamie Reyes", 1);
        shadowOf(tabs.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(tabs).clickMenuItem(R.id.download_all);
        settle();
        // Download all on the photo page saves all 15 of the user's photos, well past the five an
        // unpaid selection allows.
        assertEquals(15, downloaded("Jamie Reyes").size());

        // The opening_photo_page extra opens the screen for a page, and its photos go to a folder
        // named after the page name.
        main.startActivity(new Intent(main, UserVideoPhotoTabActivity.class).putExtra("user_id", "200002")
                .putExtra("user_name", "Green Valley Farm").putExtra("opening_photo_page", true));
        UserVideoPhotoTabActivity page = (UserVideoPhotoTabActivity) open(main);
        ((ViewPager) page.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        shadowOf(page).clickMenuItem(R.id.download_all);
        settle();
        assertEquals(16, downloaded("Green Valley Farm").size());

        RecyclerView albums = listOf(tabs, AlbumsByUserFragment.class);
        rows(albums);
        // The third album row opens another tab screen for that album, started from tabs.
        albums.getChildAt(2).performClick();
        UserVideoPhotoTabActivity album = (UserVideoPhotoTabActivity) open(tabs);
        shadowOf(album).clickMenuItem(R.id.download_all);
        settle();
        // After the album's download all, the owner's folder still holds 15 files.
        assertEquals(15, downloaded("Jamie Reyes").size());
    }

    @Test
    public void aDownloadWhoseSourceFailsLeavesNoFile() throws Exception {
        MainActivity main = startApp();
        // The job is started directly with the photo-by-URL action, a list holding one URL that
        // fails, and an owner name that picks the folder.
        main.startService(new Intent(main, easy.facebook.downloader.service.DownloadJob.class).setAction("download_photos_by_urls")
                .putStringArrayListExtra("download_ids", new ArrayList<>(Arrays.asList(media("photo/nothing.jpg"))))
                .putExtra("user_owner_name_key", "Broken"));
        settle();
        assertTrue(downloaded("Broken").isEmpty());
        // The first posted notification carries the failure text.
        Notification done = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("The download failed.", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
