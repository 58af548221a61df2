/*
 * Holds a Watch video: the constructor fixes its owner page, thumbnail and id, and setters fill in
 * the remaining details afterwards.
 */
package android.facebook.downloader.apidownload.models;

/**
 * A Watch video: its owner page, thumbnail, id and the details the feed gives.
 */
public class WatchVideoData {
    private FacebookPage owner;
    private String thumbnail;
    private String id;
    /**
     * Stays 0 until setPublishTime is called, as height, width and playCount do, while name and
     * desc stay null.
     */
    private long publishTime;
    private String name;
    /**
     * Stored as given, with no unit conversion.
     */
    private int height;
    private int width;
    private long playCount;
    private String desc;

    public WatchVideoData(FacebookPage owner, String thumbnail, String id) {
        this.owner = owner;
        this.thumbnail = thumbnail;
        this.id = id;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
