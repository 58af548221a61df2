package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A timeline post with photos: its ids, text and the ids of the photos in it.
 */
public class ArticleElement {
    private String storyId;
    private String postId;
    private String text;
    private List<String> photoIds = new ArrayList<>();

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getPhotoIds() {
        return photoIds;
    }
}
