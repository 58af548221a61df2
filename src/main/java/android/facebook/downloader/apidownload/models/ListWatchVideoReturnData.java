package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * One page of Watch videos and the cursor of the next; empty means there is none.
 */
public class ListWatchVideoReturnData {
    private ArrayList<WatchVideoData> videos;
    private String endCursor;

    public ListWatchVideoReturnData(ArrayList<WatchVideoData> videos, String endCursor) {
        this.videos = videos;
        this.endCursor = endCursor;
    }
}
