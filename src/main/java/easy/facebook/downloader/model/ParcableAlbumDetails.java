/*
 * Holds four strings and writes them to a Parcel in the order id, thumbnail, title, link. The
 * Parcel constructor reads them back in that same order, so a new field must be added at the same
 * position in both.
 */
package easy.facebook.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An album as it travels in intents and fragment arguments.
 */
public class ParcableAlbumDetails implements Parcelable {
    private final String id;
    private final String thumbnail;
    private final String title;
    private final String link;

    public ParcableAlbumDetails(String id, String thumbnail, String title, String link) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.title = title;
        this.link = link;
    }

    protected ParcableAlbumDetails(Parcel in) {
        id = in.readString();
        thumbnail = in.readString();
        title = in.readString();
        link = in.readString();
    }

    /**
     * Android finds this public static CREATOR field by name when it rebuilds the object from a
     * Parcel.
     */
    public static final Creator<ParcableAlbumDetails> CREATOR = new Creator<ParcableAlbumDetails>() {
        @Override
        public ParcableAlbumDetails createFromParcel(Parcel in) {
            return new ParcableAlbumDetails(in);
        }

        @Override
        public ParcableAlbumDetails[] newArray(int size) {
            return new ParcableAlbumDetails[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(thumbnail);
        dest.writeString(title);
        dest.writeString(link);
    }
}
