package beldetia.util.storage;

/**
 * Follows the progress of a storage's preloading.
 */
public interface ProgressListener {

    void progressStarted();

    /** @param percent the part done, 0 to 100 */
    void setProgress(int percent);

    void progressCancelled();

    void progressFinished();
}
