package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of a profile's collection pagelet: its tokens, the next cursor and the items.
 */
public class ListPhotoResponseData {
    private String collectionToken;
    private String pageletToken;
    private String cursor;
    private List<PhotoDetailsData> photos;

    public ListPhotoResponseData(String collectionToken, String pageletToken, String cursor, List<PhotoDetailsData> photos) {
        this.collectionToken = collectionToken;
        this.pageletToken = pageletToken;
        this.cursor = cursor;
        this.photos = photos;
    }
}
