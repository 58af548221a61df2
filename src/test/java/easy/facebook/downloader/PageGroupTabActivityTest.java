/*
 * Drives the pages-and-groups tab activity, opened by the buttons on the main screen, and reads
 * the list inside the fragment of each tab.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class PageGroupTabActivityTest extends AppTest {
    @Test
    public void likedPagesPageByScrollingUntilTheLastOne() throws Exception {
        PageGroupTabActivity tabs = tapAndOpen(startApp(), R.id.btnPagesLiked);
        RecyclerView pages = listOf(tabs, PageLikedFragment.class);
        assertEquals(10, pages.getAdapter().getItemCount());
        assertEquals("Blue Lake Cafe", rows(pages).get(0));
        // Scrolling to the end loads the next page, which takes the count from 10 to 20. After
        // three further scrolls the count is 26, the full list.
        scrollToEnd(pages);
        assertEquals(20, pages.getAdapter().getItemCount());
        scrollToEnd(pages);
        scrollToEnd(pages);
        scrollToEnd(pages);
        assertEquals(26, pages.getAdapter().getItemCount());
        assertTrue(rows(pages).contains("Bright Sparks Science"));
    }

    @Test
    public void joinedGroupsShowInTheirTab() throws Exception {
        PageGroupTabActivity tabs = tapAndOpen(startApp(), R.id.btnGroupsJoined);
        // Opening through the groups button selects ViewPager index 1 and not the first tab.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView groups = listOf(tabs, GroupJoinedFragment.class);
        assertEquals("[Weekend Hikers, Home Cooks United, Vintage Cameras, Board Game Night, Local Runners]", rows(groups).toString());
    }
}
