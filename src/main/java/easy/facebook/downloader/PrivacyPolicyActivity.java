/*
 * Displays the privacy policy page, whose address comes from AppPreferences, in a WebView with a
 * back arrow in the action bar. The progress bar is shown before loading starts and hidden once
 * the page reports 80 percent progress, and it is shown again if a later report falls below 80.
 */
package easy.facebook.downloader;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import easy.facebook.downloader.utils.AppPreferences;

public class PrivacyPolicyActivity extends AppCompatActivity {

    WebView mWeb;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        // The support action bar must exist here, or these calls throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(R.string.privacy_policy);

        mWeb = findViewById(R.id.privacyContent);
        // The bar is shown before loadUrl and before the client is set, so it covers the time
        // until the first progress callback.
        showProgress();
        mWeb.loadUrl(AppPreferences.getPrivacyPolicy());
        mWeb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress < 80)
                    showProgress();
                if (progress >= 80) {
                    hideProgress();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this activity rather than navigating to a parent.
            case android.R.id.home: // Press Back Icon
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void showProgress() {
        // Looks the bar up by id on each call and does nothing if the layout lacks it.
        if (findViewById(R.id.progressBar) != null) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (findViewById(R.id.progressBar) != null) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}
