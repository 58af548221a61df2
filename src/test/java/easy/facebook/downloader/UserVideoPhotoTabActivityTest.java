/*
 * Covers UserVideoPhotoTabActivity for a person, a page and a group, plus two downloader calls
 * made without the UI. The helper open starts the activity with user_id and user_name. It adds a
 * true boolean extra named by ownerKind for pages and groups, selects tab 1 and settles. Tests
 * then read the album, photo and video lists from the tab fragments, switch to tab 2 for videos,
 * and scroll to the end to load more.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UserVideoPhotoTabActivityTest extends AppTest {
    private UserVideoPhotoTabActivity open(String id, String name, String ownerKind) {
        Intent intent = new Intent().putExtra("user_id", id).putExtra("user_name", name);
        // ownerKind is the extra key itself, for example opening_photo_page. Null means the owner
        // is a person.
        if (ownerKind != null) intent.putExtra(ownerKind, true);
        UserVideoPhotoTabActivity tabs = Robolectric.buildActivity(UserVideoPhotoTabActivity.class, intent).setup().get();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        return tabs;
    }

    @Test
    public void friendsAlbumsOpenTheirPhotos() throws Exception {
        UserVideoPhotoTabActivity tabs = open("100002", "Jamie Reyes", null);
        RecyclerView albums = listOf(tabs, AlbumsByUserFragment.class);
        assertEquals("[Summer, Friends, Mobile uploads]", rows(albums).toString());
        // Tapping an album opens another UserVideoPhotoTabActivity. Its subtitle is the album
        // name, and its photo list holds that album's five photos.
        albums.getChildAt(1).performClick();
        UserVideoPhotoTabActivity album = (UserVideoPhotoTabActivity) open(tabs);
        assertEquals("Friends", album.getSupportActionBar().getSubtitle().toString());
        assertEquals(5, listOf(album, PhotosListFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void photosPageByScrolling() {
        RecyclerView photos = listOf(open("100001", "Alex Morgan", null), PhotosListFragment.class);
        assertEquals(12, photos.getAdapter().getItemCount());
        scrollToEnd(photos);
        // One scroll takes a person's photos from 12 to 23.
        assertEquals(23, photos.getAdapter().getItemCount());
    }

    @Test
    public void pagePhotosAndVideosPageByCursor() {
        UserVideoPhotoTabActivity tabs = open("200001", "Blue Lake Cafe", "opening_photo_page");
        RecyclerView photos = listOf(tabs, PhotosListFragment.class);
        scrollToEnd(photos);
        // For the page, one scroll brings photos to 16. Videos then go from 3 to 4.
        assertEquals(16, photos.getAdapter().getItemCount());
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        RecyclerView videos = listOf(tabs, VideosByUserFragment.class);
        assertEquals(3, videos.getAdapter().getItemCount());
        scrollToEnd(videos);
        assertEquals(4, videos.getAdapter().getItemCount());
    }

    @Test
    public void pagePhotosFollowAnEncodedNextLinkAndAFailedVideoListingEnds() throws Exception {
        FacebookPhotoDownloader downloader = HQApplication.getDownloader();
        // The next link carries a URL-encoded refid, and following it yields four photos.
        assertEquals(4, downloader.getAllPhotosOfAPage("200001", "/pg/200001/photos/?photos_cursor=12&refid=17%3A1").getPhotos().size());

        // Points the downloader at a host where the video listing fails. The call must still
        // return a non-null result.
        System.setProperty(FacebookPhotoDownloader.HOST_SETTING, "http://127.0.0.1:9");
        // Running the call on another thread lets the 10-second get bound it. A call that does not
        // finish makes get throw and fails the test.
        assertNotNull(Executors.newSingleThreadExecutor()
                .submit(() -> downloader.getAllVideosByUser(ME, "collection", "pagelet", "", false)).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void groupAlbumsPhotosAndVideos() {
        UserVideoPhotoTabActivity tabs = open("300001", "Weekend Hikers", "opening_photo_group");
        assertEquals("[Meetups, Shared photos]", rows(listOf(tabs, AlbumsByUserFragment.class)).toString());
        // Group photos are read from the tab that open already selected.
        assertEquals(12, listOf(tabs, PhotosListFragment.class).getAdapter().getItemCount());
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        assertEquals(3, listOf(tabs, VideosByUserFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void aPageWithoutVideosShowsTheEmptyText() {
        UserVideoPhotoTabActivity tabs = open("200010", "Cedar Hiking Trails", "opening_photo_page");
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        // With zero videos, the fragment's empty text view is visible and says so.
        View videos = viewOf(tabs, VideosByUserFragment.class);
        assertEquals(0, listOf(tabs, VideosByUserFragment.class).getAdapter().getItemCount());
        assertEquals("No videos.", ((TextView) videos.findViewById(R.id.empty_textview)).getText().toString());
        assertEquals(View.VISIBLE, videos.findViewById(R.id.empty_textview).getVisibility());
    }

    @Test
    public void userVideosList() {
        UserVideoPhotoTabActivity tabs = open("100001", "Alex Morgan", null);
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        assertEquals(5, listOf(tabs, VideosByUserFragment.class).getAdapter().getItemCount());
    }
}
