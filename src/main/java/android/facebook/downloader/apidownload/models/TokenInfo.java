package android.facebook.downloader.apidownload.models;

/**
 * The tokens a profile collection pagelet needs, scraped from the profile page.
 */
public class TokenInfo {
    private String collectionToken;
    private String pageletToken;
    private String revision;

    public TokenInfo(String collectionToken, String pageletToken, String revision) {
        this.collectionToken = collectionToken;
        this.pageletToken = pageletToken;
        this.revision = revision;
    }

    public String getCollectionToken() {
        return collectionToken;
    }

    public String getPageletToken() {
        return pageletToken;
    }
}
