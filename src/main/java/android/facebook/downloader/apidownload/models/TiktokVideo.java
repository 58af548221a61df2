package android.facebook.downloader.apidownload.models;

/**
 * A video read from a share link's page: its name, file URL, creator and audio.
 */
public class TiktokVideo {
    private String name;
    private String contentUrl;
    private String creator;
    private String audio;

    public TiktokVideo(String name, String contentUrl, String creator, String audio) {
        this.name = name;
        this.contentUrl = contentUrl;
        this.creator = creator;
        this.audio = audio;
    }
}
