package easy.facebook.downloader.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The in-app browser's WebView. A page's file input opens the system picker through
 * showFileChooser, and the host hands the picker's result back through onActivityResult.
 */
public class SwiftWebView extends WebView {
    public static final int REQUEST_CODE_FILE_PICKER = 51426;
    private ValueCallback<Uri[]> filePathCallback;

    public SwiftWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean showFileChooser(Activity activity, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        filePathCallback = callback;
        activity.startActivityForResult(params.createIntent(), REQUEST_CODE_FILE_PICKER);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || filePathCallback == null) return;
        filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }
}
