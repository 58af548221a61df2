package android.facebook.downloader.apidownload.models;

/**
 * A video. A list entry holds its id, thumbnail and duration (and for related and playlist videos
 * a name, views and channel); a looked-up one holds its SD source (src), HD source and separate
 * audio, or a plain videoUrl.
 */
public class VideoDetailsData {
    private String id;
    private String videoUrl;
    private String src;
    private String hd_src;
    private String audio_src;
    private String name;
    private String views;
    private String thumbnail;
    private String duration;
    private String channelName;

    public VideoDetailsData(String id, String videoUrl) {
        this.id = id;
        this.videoUrl = videoUrl;
    }

    public VideoDetailsData(String id, String thumbnail, String duration) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.duration = duration;
    }

    public VideoDetailsData(String src, String hd_src, String audio_src, String id) {
        this.src = src;
        this.hd_src = hd_src;
        this.audio_src = audio_src;
        this.id = id;
    }

    public VideoDetailsData(String id, String name, String views, String thumbnail, String duration, String channelName) {
        this.id = id;
        this.name = name;
        this.views = views;
        this.thumbnail = thumbnail;
        this.duration = duration;
        this.channelName = channelName;
    }

    public String getId() {
        return id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getHd_src() {
        return hd_src;
    }

    public void setHd_src(String hd_src) {
        this.hd_src = hd_src;
    }

    public String getAudio_src() {
        return audio_src;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDuration() {
        return duration;
    }
}
