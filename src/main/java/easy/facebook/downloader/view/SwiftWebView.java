package easy.facebook.downloader.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The in-app browser's WebView. The host hands it the results of the activities it started
 * through onActivityResult; it started none, so it keeps none.
 */
public class SwiftWebView extends WebView {

    public SwiftWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
