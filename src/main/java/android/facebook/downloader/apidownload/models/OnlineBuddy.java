package android.facebook.downloader.apidownload.models;

/**
 * A chat buddy list entry: the user id, last active time (lat), vc and presence (p).
 */
public class OnlineBuddy {
    public String id;
    public long lat;
    public int vc;
    public int p;
}
