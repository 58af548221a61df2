/*
 * Opens the privacy screen from its main-screen button and checks two things: the action bar
 * title, and that its WebView loaded the address kept in AppPreferences.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import easy.facebook.downloader.utils.AppPreferences;

public class PrivacyPolicyActivityTest extends AppTest {
    @Test
    public void loadsThePolicyAddress() throws Exception {
        PrivacyPolicyActivity privacy = tapAndOpen(startApp(), R.id.btnPrivacy);
        assertEquals("Privacy policy", privacy.getSupportActionBar().getTitle().toString());
        assertEquals(AppPreferences.getPrivacyPolicy(), shadowOf((WebView) privacy.findViewById(R.id.privacyContent)).getLastLoadedUrl());
    }
}
