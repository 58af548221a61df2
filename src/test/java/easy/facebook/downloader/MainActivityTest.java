/*
 * Checks that each start-screen entry opens the right screen or browser URL, and how MainActivity
 * routes the reminder notification intents it is started with.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
    @Test
    public void startShowsEveryEntryAndTheBrowserEntriesUseFacebooksAddresses() throws Exception {
        MainActivity main = startApp();
        assertEquals("Facebook Downloader", main.getSupportActionBar().getTitle().toString());
        assertTrue(HQApplication.isShowAds);
        assertTrue(HQApplication.isUIUp);
        // screens and opened are parallel arrays of seven, and entry i must start activity i.
        // Pages and groups both open PageGroupTabActivity.
        int[] screens = {R.id.btnFriends, R.id.btnPagesLiked, R.id.btnGroupsJoined, R.id.btnSearch, R.id.btnVideoUrl,
                R.id.btnUpgrade, R.id.btnPrivacy};
        Class<?>[] opened = {FriendActivity.class, PageGroupTabActivity.class, PageGroupTabActivity.class, SearchActivity.class,
                VideosUrlActivity.class, InAppPurchase.class, PrivacyPolicyActivity.class};
        for (int i = 0; i < screens.length; i++) {
            main.findViewById(screens[i]).performClick();
            assertEquals(opened[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.btnWatchedHistory).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
        // The watched-history entry opens the browser on the activity log filtered to watched
        // videos, with the id 100001 in the path.
        assertEquals("https://www.facebook.com/100001/allactivity?privacy_source=activity_log&log_filter=videowatch", browser.getStringExtra("url"));
        main.findViewById(R.id.btnTopStories).performClick();
        assertEquals(HQApplication.FB_TOP_STORY, shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void routesTheReminderNotifications() throws Exception {
        Intent friends = new Intent(HQApplication.NOTIFICATION_FRIEND_ACTION).putExtra(HQApplication.NOTIFICATION_FRIEND_JSON,
                "[{\"id\":\"100003\",\"name\":\"Taylor Chen\",\"lowerName\":\"taylor chen\",\"clickCount\":2}]");
        // A friend reminder carries its friends as JSON, and MainActivity opens the friend list
        // showing just those entries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, friends).setup().get();
        FriendActivity list = (FriendActivity) open(main);
        assertEquals("[Taylor Chen]", rows((RecyclerView) list.findViewById(R.id.list)).toString());

        // A news feed reminder opens the browser straight at the news feed URL.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(HQApplication.NOTIFICATION_NEWSFEED_ACTION)).setup().get();
        Intent newsfeed = shadowOf(main).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), newsfeed.getComponent().getClassName());
        assertEquals(HQApplication.FB_NEWSFEED_URL, newsfeed.getStringExtra("url"));
    }
}
