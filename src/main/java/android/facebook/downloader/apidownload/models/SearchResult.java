package android.facebook.downloader.apidownload.models;

/**
 * A search hit: a person, a page or a video. subText is the line under the title (a username or
 * the channel), description the one below it (followers or views).
 */
public class SearchResult {
    public enum SEARCH_TYPE {
        PEOPLE, PAGE, VIDEO
    }

    private String id;
    private String title;
    private String subText;
    private String description;
    private String uri;
    private String thumbnail;
    private SEARCH_TYPE type;
    private String duration;

    public SearchResult(String id, String title, String subText, String description, String uri, String thumbnail, SEARCH_TYPE type) {
        this.id = id;
        this.title = title;
        this.subText = subText;
        this.description = description;
        this.uri = uri;
        this.thumbnail = thumbnail;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubText() {
        return subText;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public SEARCH_TYPE getType() {
        return type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
