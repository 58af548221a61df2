package android.facebook.downloader.apidownload.models.params;

/**
 * The "variables" of the Watch feed query, sent as JSON: page size, cursor and action id.
 */
public class WatchVariables {
    private int count;
    private String cursor;
    private String actionId;

    public WatchVariables(int count, String cursor, String actionId) {
        this.count = count;
        this.cursor = cursor;
        this.actionId = actionId;
    }
}
