package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of joined groups, the cursor of the next page and whether there is one.
 */
public class ListGroupResponse {
    private List<FacebookGroup> groups;
    private String cursor;
    private boolean hasNext;

    public ListGroupResponse(List<FacebookGroup> groups, String cursor, boolean hasNext) {
        this.groups = groups;
        this.cursor = cursor;
        this.hasNext = hasNext;
    }

    public List<FacebookGroup> getGroups() {
        return groups;
    }

    public String getCursor() {
        return cursor;
    }

    public boolean isHasNext() {
        return hasNext;
    }
}
