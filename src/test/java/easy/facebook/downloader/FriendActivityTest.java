/*
 * Checks the friend list screen: the loaded list, search with its clear button, opening a friend's
 * media, the cached list file read on a second open, and the empty state. Opening a friend records
 * a click count as JSON in the default shared preferences, under USER_CLICK_COUNT_KEY.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import easy.facebook.downloader.utils.Utils;

public class FriendActivityTest extends AppTest {
    @Test
    public void friendsLoadFilterAndOpenTheirMedia() throws Exception {
        FriendActivity friends = tapAndOpen(startApp(), R.id.btnFriends);
        RecyclerView list = friends.findViewById(R.id.list);
        List<String> rows = rows(list);
        assertEquals(14, rows.size());
        assertTrue(rows.toString(), rows.contains("Jamie Reyes"));

        ((TextInputEditText) friends.findViewById(R.id.searchField)).setText("REYES");
        assertEquals("[Jamie Reyes]", rows(list).toString());
        assertEquals(View.VISIBLE, friends.findViewById(R.id.btnClear).getVisibility());
        friends.findViewById(R.id.btnClear).performClick();
        // Clear brings back all 14 rows.
        assertEquals(14, rows(list).size());

        ((TextInputEditText) friends.findViewById(R.id.searchField)).setText("jamie");
        rows(list);
        // The only row left is tapped. The tab screen's title is the friend's name, and the click
        // is stored under the friend's id with a count of 1.
        list.getChildAt(0).performClick();
        UserVideoPhotoTabActivity media = (UserVideoPhotoTabActivity) open(friends);
        assertEquals("Jamie Reyes", media.getSupportActionBar().getTitle().toString());
        String clicks = PreferenceManager.getDefaultSharedPreferences(Utils.applicationContext).getString("USER_CLICK_COUNT_KEY", "");
        assertTrue(clicks, clicks.contains("\"id\":\"100002\"") && clicks.contains("\"clickCount\":1"));
    }

    @Test
    public void aSecondOpenReadsTheFreshCache() throws Exception {
        MainActivity main = startApp();
        tapAndOpen(main, R.id.btnFriends);
        // The first open writes friends.json to the cache directory. Overwriting it with two
        // entries and opening again shows exactly those entries, so the second open reads the
        // file.
        File cache = new File(main.getCacheDir(), "friends.json");
        assertTrue(cache.exists());
        try (FileWriter writer = new FileWriter(cache)) {
            writer.write("[{\"id\":\"42\",\"name\":\"Cached Friend\",\"lowerName\":\"cached friend\"},"
                    + "{\"id\":\"43\",\"name\":\"Other Friend\",\"lowerName\":\"other friend\"}]");
        }
        FriendActivity again = tapAndOpen(main, R.id.btnFriends);
        RecyclerView list = again.findViewById(R.id.list);
        assertEquals("[Cached Friend, Other Friend]", rows(list).toString());

        // A row that showed another friend's picture shows the default icon for a friend without one.
        for (int i = 0; i < list.getChildCount(); i++) {
            ((ImageView) list.getChildAt(i).findViewById(R.id.profile_image)).setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        }
        ((TextInputEditText) again.findViewById(R.id.searchField)).setText("other");
        // Filtering rebinds a row that held a bitmap, and its avatar must come back from
        // ic_user_default.
        assertEquals("[Other Friend]", rows(list).toString());
        ImageView avatar = list.getChildAt(0).findViewById(R.id.profile_image);
        assertEquals(R.drawable.ic_user_default, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void signedOutShowsTheEmptyList() throws Exception {
        // With the session set to id 999, the list has no items and the empty-state text is
        // visible.
        signIn("999");
        FriendActivity friends = tapAndOpen(startApp(), R.id.btnFriends);
        assertEquals(0, ((RecyclerView) friends.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, friends.findViewById(R.id.empty_textview).getVisibility());
    }
}
