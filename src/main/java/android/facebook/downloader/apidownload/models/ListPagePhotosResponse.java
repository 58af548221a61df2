package android.facebook.downloader.apidownload.models;

import java.util.ArrayList;

/**
 * One batch of a page's photos and the link of the next batch; empty means the last one.
 */
public class ListPagePhotosResponse {
    private ArrayList<PhotoDetailsData> photos;
    private String albumCusorLink;

    public ListPagePhotosResponse(ArrayList<PhotoDetailsData> photos, String albumCusorLink) {
        this.photos = photos;
        this.albumCusorLink = albumCusorLink;
    }

    public ArrayList<PhotoDetailsData> getPhotos() {
        return photos;
    }

    public String getAlbumCusorLink() {
        return albumCusorLink;
    }
}
