/*
 * Holds a joined group's id, profile picture URL and name, all set once in the constructor and
 * only read afterwards.
 */
package android.facebook.downloader.apidownload.models;

/**
 * A group the user has joined.
 */
public class FacebookGroup {
    private String id;
    private String profilePic;
    private String name;

    public FacebookGroup(String id, String profilePic, String name) {
        this.id = id;
        this.profilePic = profilePic;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public String getName() {
        return name;
    }
}
