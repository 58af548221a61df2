package android.facebook.downloader.apidownload;

/**
 * Told of a response body's progress as it is read: bytes so far, the whole length (-1 when
 * unknown) and whether the body has ended.
 */
public interface ProgressListener {
    void update(long bytesRead, long contentLength, boolean done);
}
