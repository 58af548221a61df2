package android.facebook.downloader.apidownload.models;

/**
 * A photo: its id, thumbnail and, where known, its link.
 */
public class PhotoDetailsData {
    private String id;
    private String thumbnail;
    private String link;

    public PhotoDetailsData(String id, String thumbnail, String link) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
