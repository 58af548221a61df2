package android.facebook.downloader.apidownload.models;

/**
 * The "data" parameter of the friends pagelet request, sent as JSON.
 */
public class AllFriendsPageletParams {
    private String profile_id;
    private String collection_token;
    private String cursor;
    private String pagelet_token;

    public AllFriendsPageletParams(String profile_id, String collection_token, String cursor, String pagelet_token) {
        this.profile_id = profile_id;
        this.collection_token = collection_token;
        this.cursor = cursor;
        this.pagelet_token = pagelet_token;
    }
}
