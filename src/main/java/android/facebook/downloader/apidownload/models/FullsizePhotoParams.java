package android.facebook.downloader.apidownload.models;

/**
 * The "data" parameter of the photo viewer pagelet request, sent as JSON.
 */
public class FullsizePhotoParams {
    private String fbid;

    public FullsizePhotoParams(String fbid) {
        this.fbid = fbid;
    }
}
