/*
 * Holds a page's name, id, link, picture, category line and username; only the picture can change
 * after construction.
 */
package android.facebook.downloader.apidownload.models;

/**
 * A page: name, id, link, picture, the category line under its name, and its username.
 */
public class FacebookPage {
    private String name;
    private String id;
    private String link;
    private String profilePic;
    private String subText;
    private String username;

    /**
     * For callers without a category line or username: both stay null, so getSubText returns null.
     */
    public FacebookPage(String name, String id, String link, String profilePic) {
        this(name, id, link, profilePic, null, null);
    }

    public FacebookPage(String name, String id, String link, String profilePic, String subText, String username) {
        this.name = name;
        this.id = id;
        this.link = link;
        this.profilePic = profilePic;
        this.subText = subText;
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getProfilePic() {
        return profilePic;
    }

    /**
     * The only setter: it replaces the picture given at construction, while every other field
     * stays fixed.
     */
    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getSubText() {
        return subText;
    }
}
