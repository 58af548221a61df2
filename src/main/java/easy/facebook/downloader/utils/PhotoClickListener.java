package easy.facebook.downloader.utils;

/**
 * Told when the photo on a viewer page is tapped.
 */
public interface PhotoClickListener {
    void onPhotoClick();
}
