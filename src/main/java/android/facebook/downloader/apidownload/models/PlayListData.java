package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * A page's video playlist: its videos, title, id and the page's id.
 */
public class PlayListData {
    private ArrayList<VideoDetailsData> videos;
    private String title;
    private String id;
    private String pageId;

    public PlayListData(ArrayList<VideoDetailsData> videos, String title, String id, String pageId) {
        this.videos = videos;
        this.title = title;
        this.id = id;
        this.pageId = pageId;
    }
}
