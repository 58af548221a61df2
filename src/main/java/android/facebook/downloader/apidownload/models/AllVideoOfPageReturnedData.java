package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * One page of videos and the cursor of the next page; an empty cursor means there is none.
 */
public class AllVideoOfPageReturnedData {
    private ArrayList<VideoDetailsData> videos;
    private String cursor;

    public AllVideoOfPageReturnedData(ArrayList<VideoDetailsData> videos, String cursor) {
        this.videos = videos;
        this.cursor = cursor;
    }

    public ArrayList<VideoDetailsData> getVideos() {
        return videos;
    }

    public String getCursor() {
        return cursor;
    }
}
