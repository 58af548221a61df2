package android.facebook.downloader.apidownload.models;

/**
 * The "data" parameter of the profile videos pagelet request, sent as JSON.
 */
public class AllVideoPageletParams {
    private String collection_token;
    private String cursor;
    private String profile_id;
    private String pagelet_token;

    public AllVideoPageletParams(String collection_token, String cursor, String profile_id, String pagelet_token) {
        this.collection_token = collection_token;
        this.cursor = cursor;
        this.profile_id = profile_id;
        this.pagelet_token = pagelet_token;
    }
}
