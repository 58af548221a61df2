package android.facebook.downloader.apidownload.models;

/**
 * An album of a user, page or group: its id, cover thumbnail, title and link. set is the
 * "a.<id>" form that photo set URLs take.
 */
public class AlbumDetails {
    private String id;
    private String thumbnail;
    private String description;
    private String title;
    private String link;
    private String set;

    public AlbumDetails(String id, String thumbnail, String title, String link) {
        this(id, thumbnail, null, title, link);
    }

    public AlbumDetails(String id, String thumbnail, String description, String title, String link) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.description = description;
        this.title = title;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public void setSet(String set) {
        this.set = set;
    }
}
