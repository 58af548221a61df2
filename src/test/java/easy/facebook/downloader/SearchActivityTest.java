/*
 * Tests the search screen for people and for videos, and a FacebookPhotoDownloader session built
 * directly from saved tokens. People results come five at a time, and scrolling to the end loads
 * five more. Tapping a person opens their UserVideoPhotoTabActivity. Video search fills rows with
 * a title that includes the author and a duration.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;

import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.SearchResult;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class SearchActivityTest extends AppTest {
    @Test
    public void peopleSearchPagesByScrollingAndOpensAPerson() throws Exception {
        SearchActivity search = tapAndOpen(startApp(), R.id.btnSearch);
        ((EditText) search.findViewById(R.id.searchField)).setText("a");
        search.findViewById(R.id.btnSearch).performClick();
        settle();
        RecyclerView results = search.findViewById(R.id.list);
        assertEquals(5, results.getAdapter().getItemCount());
        scrollToEnd(results);
        assertEquals(10, results.getAdapter().getItemCount());
        // The returned list is discarded. The call comes before getChildAt reads the row views.
        rows(results).size();
        results.getChildAt(1).performClick();
        UserVideoPhotoTabActivity person = (UserVideoPhotoTabActivity) open(search);
        assertEquals("Jamie Reyes", person.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aSessionFromSavedTokensSearchesAndReadsDesktopPages() {
        // The session is built from a user agent, a cookie with c_user set to ME and token strings
        // formed from ME, with the last flag false.
        FacebookPhotoDownloader session = new FacebookPhotoDownloader("Agent", "c_user=" + ME + "; xs=1", "DTSG" + ME, "AG" + ME, "10096", "AJAX" + ME, false);
        // The same session answers both a mobile people search and a desktop group video listing.
        assertEquals(5, session.searchOnMobile("a", SearchResult.SEARCH_TYPE.PEOPLE, null).getResults().size());
        assertEquals(3, session.listGroupVideosDesktop("300001", "0").size());
    }

    @Test
    public void videoSearchShowsTitlesAndDurations() throws Exception {
        SearchActivity search = tapAndOpen(startApp(), R.id.btnSearch);
        // Switches the search type to videos before searching.
        search.findViewById(R.id.searchVideos).performClick();
        ((EditText) search.findViewById(R.id.searchField)).setText("cat vs");
        search.findViewById(R.id.btnSearch).performClick();
        settle();
        RecyclerView results = search.findViewById(R.id.list);
        assertEquals(4, rows(results).size());
        // The author follows the title after a dash, and the duration is shown as minutes and
        // two-digit seconds.
        assertEquals("Cat vs laser - Alex Morgan", ((TextView) results.getChildAt(0).findViewById(R.id.video_title)).getText().toString());
        assertEquals("0:08", ((TextView) results.getChildAt(0).findViewById(R.id.video_duration)).getText().toString());
    }
}
