package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsEveryEntry() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Facebook Downloader", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Friends", ((TextView) activity.findViewById(R.id.btnFriends)).getText().toString());
        assertEquals("Liked pages", ((TextView) activity.findViewById(R.id.btnPagesLiked)).getText().toString());
        assertTrue(HQApplication.isShowAds);
        assertTrue(HQApplication.isUIUp);
    }
}
