/*
 * Callbacks a ProductionDownloader makes from its download thread: the stream to write into,
 * progress updates, and the final outcome.
 */
package pl.evrelia.mbook.downloader;

import java.io.IOException;
import java.io.OutputStream;

public interface ProductionDownloaderListener {
    public void updateProgress(long currentProgress,   long maxProgress);
    public void onCompleted(String hex) throws Exception;
    public void onError(String message, boolean offerResume, long resumeOffset);
    public void onCancelled();
    public OutputStream getOutputStream(boolean  append) throws IOException;

}
