package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * The photos of an album and the album's "a."-prefixed id.
 */
public class ListPhotosOfAlbumResponse {
    private ArrayList<PhotoDetailsData> photos;
    private String albumId;

    public ListPhotosOfAlbumResponse(ArrayList<PhotoDetailsData> photos, String albumId) {
        this.photos = photos;
        this.albumId = albumId;
    }
}
