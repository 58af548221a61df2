package android.facebook.downloader.apidownload.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A friend or contact. Gson fills it from the friend_data entries of the buddy list (keys name,
 * firstName, thumbSrc, lowerName) and from the app's own cached lists. p is 2 for a friend who is
 * online, and clickCount counts the taps on that friend in the app.
 */
public class Friend {
    public String id;
    private String name;
    private String firstName;
    private String thumbSrc;
    private String lowerName;
    public int clickCount;
    public int p;
    private boolean is_friend;
    private boolean is_blocked;

    public Friend(String name, String id) {
        this(name, null, id);
    }

    public Friend(String name, String thumbSrc, String id) {
        this(name, thumbSrc, id, 0);
    }

    public Friend(String name, String thumbSrc, String id, int clickCount) {
        this.name = name;
        this.thumbSrc = thumbSrc;
        this.id = id;
        this.clickCount = clickCount;
        if (name != null) lowerName = name.toLowerCase();
    }

    /**
     * The people of a typeahead search reply: payload.entries, each with uid, text and photo.
     */
    public static List<Friend> getFriendSuggestions(JSONObject searchResult) throws JSONException {
        List<Friend> friends = new ArrayList<>();
        JSONArray entries = searchResult.getJSONObject("payload").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            friends.add(new Friend(entry.getString("text"), entry.optString("photo"), entry.getString("uid")));
        }
        return friends;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getThumbSrc() {
        return thumbSrc;
    }

    public void setThumbSrc(String thumbSrc) {
        this.thumbSrc = thumbSrc;
    }

    public String getLowerName() {
        return lowerName;
    }

    public void setIs_friend(boolean is_friend) {
        this.is_friend = is_friend;
    }

    public void setIs_blocked(boolean is_blocked) {
        this.is_blocked = is_blocked;
    }
}
