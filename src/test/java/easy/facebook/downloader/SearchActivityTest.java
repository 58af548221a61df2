package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;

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
        rows(results).size();
        results.getChildAt(1).performClick();
        UserVideoPhotoTabActivity person = (UserVideoPhotoTabActivity) open(search);
        assertEquals("Jamie Reyes", person.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void videoSearchShowsTitlesAndDurations() throws Exception {
        SearchActivity search = tapAndOpen(startApp(), R.id.btnSearch);
        search.findViewById(R.id.searchVideos).performClick();
        ((EditText) search.findViewById(R.id.searchField)).setText("cat vs");
        search.findViewById(R.id.btnSearch).performClick();
        settle();
        RecyclerView results = search.findViewById(R.id.list);
        assertEquals(4, rows(results).size());
        assertEquals("Cat vs laser - Alex Morgan", ((TextView) results.getChildAt(0).findViewById(R.id.video_title)).getText().toString());
        assertEquals("0:08", ((TextView) results.getChildAt(0).findViewById(R.id.video_duration)).getText().toString());
    }
}
