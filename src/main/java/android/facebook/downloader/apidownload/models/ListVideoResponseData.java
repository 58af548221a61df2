package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of a profile's collection pagelet: its tokens, the next cursor and the items.
 */
public class ListVideoResponseData {
    private String collectionToken;
    private String pageletToken;
    private String cursor;
    private List<VideoDetailsData> videos;

    public ListVideoResponseData(String collectionToken, String pageletToken, String cursor, List<VideoDetailsData> videos) {
        this.collectionToken = collectionToken;
        this.pageletToken = pageletToken;
        this.cursor = cursor;
        this.videos = videos;
    }
}
