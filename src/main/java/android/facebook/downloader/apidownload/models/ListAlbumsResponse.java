package android.facebook.downloader.apidownload.models;

import java.util.List;

/**
 * One page of albums and the URL of the next page; empty or null means there is none.
 */
public class ListAlbumsResponse {
    private List<AlbumDetails> albums;
    private String moreUrl;

    public ListAlbumsResponse(List<AlbumDetails> albums, String moreUrl) {
        this.albums = albums;
        this.moreUrl = moreUrl;
    }

    public List<AlbumDetails> getAlbums() {
        return albums;
    }

    public String getMoreUrl() {
        return moreUrl;
    }

    public void setMoreUrl(String moreUrl) {
        this.moreUrl = moreUrl;
    }
}
