package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of a profile's collection pagelet: its tokens, the next cursor and the items.
 */
public class ListFriendResponseData {
    private String collectionToken;
    private String pageletToken;
    private String cursor;
    private List<Friend> friends;

    public ListFriendResponseData(String collectionToken, String pageletToken, String cursor, List<Friend> friends) {
        this.collectionToken = collectionToken;
        this.pageletToken = pageletToken;
        this.cursor = cursor;
        this.friends = friends;
    }
}
