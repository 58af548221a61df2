/*
 * Walks the paste-a-link screen through its cases. An empty field shows an input error. A direct
 * media link is downloaded into the top download folder. Any other link opens WebviewActivity with
 * the link in its url extra.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import java.util.Arrays;

public class VideosUrlActivityTest extends AppTest {
    @Test
    public void aMediaLinkIsDownloadedAnotherOpensTheBrowser() throws Exception {
        VideosUrlActivity paste = tapAndOpen(startApp(), R.id.btnVideoUrl);
        EditText field = paste.findViewById(R.id.videos_url);
        paste.findViewById(R.id.buttonContinue).performClick();
        assertEquals("Enter your video url", ((TextInputLayout) paste.findViewById(R.id.inputLayoutVideoUrl)).getError().toString());

        field.setText(media("video/600001_hd.mp4"));
        // Typing text makes the clear button visible.
        assertEquals(View.VISIBLE, paste.findViewById(R.id.btnClear).getVisibility());
        paste.findViewById(R.id.buttonContinue).performClick();
        settle();
        assertEquals(Arrays.asList("600001_hd.mp4"), downloaded(""));

        paste.findViewById(R.id.btnClear).performClick();
        assertEquals("", field.getText().toString());
        field.setText("https://m.facebook.com/groups/300001");
        paste.findViewById(R.id.buttonContinue).performClick();
        Intent browser = shadowOf(paste).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://m.facebook.com/groups/300001", browser.getStringExtra("url"));

        field.setText("m.facebook.com/groups/300002");
        paste.findViewById(R.id.buttonContinue).performClick();
        assertEquals("https://m.facebook.com/groups/300002", shadowOf(paste).getNextStartedActivity().getStringExtra("url"));
    }
}
