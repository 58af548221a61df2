/*
 * Sets the theme and the ad flag, hands every menu button to one click handler, and rebuilds the
 * list of download folders on each resume. A reminder intent is routed the same way whether it
 * starts the activity (onCreate) or reaches it while it already exists (onNewIntent). isUIUp is
 * true from onStart to onStop, and isShowAds decides whether the upgrade entry is visible.
 */
package easy.facebook.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import easy.facebook.downloader.model.MediaController;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

/**
 * The start: an entry for each screen, the in-app browser at Facebook's pages, and the download
 * folders. It takes the purchase state (unpaid shows ads and keeps the limits), tells the
 * reminders while it is shown, and routes the reminder notifications' taps.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private ViewGroup downloadFolders;
    private TextView emptyDownloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, which is when Android builds the window
        // that uses it.
        ThemeHelper.setTheme(this, -1);
        // Unpaid means ads. The flag is set again on each creation, and onResume reads it to show
        // or hide the upgrade entry.
        HQApplication.isShowAds = !AppPreferences.isUpgraded();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setTitle(R.string.app_name);
        // Every id here must exist in activity_main, or findViewById returns null and the loop
        // throws. A button left out of this array gets no click handler.
        int[] entries = {R.id.btnFriends, R.id.btnPagesLiked, R.id.btnGroupsJoined, R.id.btnSearch, R.id.btnVideoUrl,
                R.id.btnNewsfeed, R.id.btnTopStories, R.id.btnRecentStories, R.id.btnWatch, R.id.btnWatchedHistory,
                R.id.btnSavedVideos, R.id.btnSavedPhotos, R.id.btnUpgrade, R.id.btnRate, R.id.btnPrivacy};
        for (int id : entries) findViewById(id).setOnClickListener(this);
        downloadFolders = findViewById(R.id.downloadFolders);
        emptyDownloads = findViewById(R.id.empty_textview);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent delivered to the running activity arrives here instead of onCreate, so it is
        // routed here too.
        super.onNewIntent(intent);
        route(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HQApplication.isUIUp = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is read on every resume rather than once, so a change to isShowAds made while
        // another screen was on top shows up here.
        findViewById(R.id.btnUpgrade).setVisibility(HQApplication.isShowAds ? View.VISIBLE : View.GONE);
        // Files downloaded while another screen was open appear once the user comes back.
        showDownloadFolders();
    }

    @Override
    protected void onStop() {
        HQApplication.isUIUp = false;
        super.onStop();
    }

    /**
     * A reminder's tap: the friends it names open in the friends list, the newsfeed one in the
     * browser.
     */
    private void route(Intent intent) {
        // A plain launch carries an action that matches neither case, so it does nothing. A null
        // intent or a null action returns early.
        if (intent == null || intent.getAction() == null) return;
        if (HQApplication.NOTIFICATION_FRIEND_ACTION.equals(intent.getAction())) {
            Intent friends = new Intent(this, FriendActivity.class);
            friends.putExtra("jsonUser", intent.getStringExtra(HQApplication.NOTIFICATION_FRIEND_JSON));
            startActivity(friends);
        } else if (HQApplication.NOTIFICATION_NEWSFEED_ACTION.equals(intent.getAction())) {
            openBrowser(HQApplication.FB_NEWSFEED_URL, getString(R.string.newsfeed));
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnFriends) {
            startActivity(new Intent(this, FriendActivity.class));
        } else if (id == R.id.btnPagesLiked || id == R.id.btnGroupsJoined) {
            Intent intent = new Intent(this, PageGroupTabActivity.class);
            intent.putExtra("position", id == R.id.btnPagesLiked ? 0 : 1);
            startActivity(intent);
        } else if (id == R.id.btnSearch) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.btnVideoUrl) {
            startActivity(new Intent(this, VideosUrlActivity.class));
        } else if (id == R.id.btnUpgrade) {
            startActivity(new Intent(this, InAppPurchase.class));
        } else if (id == R.id.btnRate) {
            showRateDialog();
        } else if (id == R.id.btnPrivacy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else if (id == R.id.btnWatchedHistory) {
            // USER_ID in the template is replaced by the c_user cookie value, which is an empty
            // string when signed out. The tapped button's label becomes the browser title.
            openBrowser(HQApplication.FB_WATCHED_HISTORY_ID.replace("USER_ID", signedInId()), ((TextView) view).getText().toString());
        } else {
            // Every remaining entry maps to a feed URL. The chain ends on saved photos, so any id
            // not matched above opens that page.
            String url = id == R.id.btnNewsfeed ? HQApplication.FB_NEWSFEED_URL
                    : id == R.id.btnTopStories ? HQApplication.FB_TOP_STORY
                    : id == R.id.btnRecentStories ? HQApplication.FB_RECENT_STORY
                    : id == R.id.btnWatch ? HQApplication.FB_TOP_VIDEOS_URL
                    : id == R.id.btnSavedVideos ? HQApplication.FB_SAVED_VIDEOS_URL
                    : HQApplication.FB_SAVED_PHOTOS_URL;
            openBrowser(url, ((TextView) view).getText().toString());
        }
    }

    private void openBrowser(String url, String title) {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * The c_user of the session cookie the in-app browser holds; "" when signed out.
     */
    private String signedInId() {
        String cookie = CookieManager.getInstance().getCookie("https://m.facebook.com");
        if (Utils.isEmpty(cookie) || !cookie.contains("c_user=")) return "";
        // For the cookie "a=x; c_user=123; b=y", splitting at c_user= leaves "123; b=y", and
        // splitting that at ";" leaves "123".
        return cookie.split("c_user=")[1].split(";")[0].trim();
    }

    /**
     * One row for each download folder; a tap hands its files to the media browser.
     */
    private void showDownloadFolders() {
        // Old rows are removed first because this runs on every resume.
        downloadFolders.removeAllViews();
        ArrayList<File> folders = MediaController.loadFolders();
        for (final File folder : folders) {
            // The media is loaded here only to put its count in the row label.
            final ArrayList<MediaController.PhotoEntry> media = MediaController.loadMedia(folder);
            TextView row = (TextView) LayoutInflater.from(this).inflate(R.layout.download_folder_item, downloadFolders, false);
            row.setText(getString(R.string.download_folder_row, folder.getName(), media.size()));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is loaded again at tap time, so files added since the row was built
                    // are included. It is handed to ListMediaActivity through a static field, not
                    // through the intent.
                    ListMediaActivity.videos = MediaController.loadMedia(folder);
                    Intent intent = new Intent(MainActivity.this, ListMediaActivity.class);
                    intent.putExtra("title", folder.getName());
                    intent.putExtra("path", folder.getAbsolutePath());
                    startActivity(intent);
                }
            });
            downloadFolders.addView(row);
        }
        // The empty message shows when loadFolders returns no folders at all.
        emptyDownloads.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
