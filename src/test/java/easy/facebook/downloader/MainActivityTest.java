package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startShowsEveryEntry() {
        MainActivity activity = startApp();
        assertEquals("Facebook Downloader", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Friends", ((TextView) activity.findViewById(R.id.btnFriends)).getText().toString());
        assertEquals("Liked pages", ((TextView) activity.findViewById(R.id.btnPagesLiked)).getText().toString());
        assertTrue(HQApplication.isShowAds);
        assertTrue(HQApplication.isUIUp);
    }
}
