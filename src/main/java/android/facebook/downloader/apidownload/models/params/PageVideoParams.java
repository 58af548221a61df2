package android.facebook.downloader.apidownload.models.params;

/**
 * The "data" parameter of a page's video hub pagelet request, sent as JSON.
 */
public class PageVideoParams {
    private String pagelet_token;
    private String page;
    private String cursor;
    private String tab_key;

    public PageVideoParams(String pagelet_token, String page, String cursor, String tab_key) {
        this.pagelet_token = pagelet_token;
        this.page = page;
        this.cursor = cursor;
        this.tab_key = tab_key;
    }
}
