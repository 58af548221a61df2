package standin;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media scanner (a stand-in, not the app): each file scanned is added to the media
 * store, and the caller hears back with its content Uri, as a phone's scanner answers.
 * Robolectric uses it through src/test/resources/robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class DeviceMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback == null) return;
        for (String path : paths) {
            callback.onScanCompleted(path, Uri.parse("content://media/external/file/" + (path.hashCode() & 0x7fffffff)));
        }
    }
}
