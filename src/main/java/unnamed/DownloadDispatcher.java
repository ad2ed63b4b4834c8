package unnamed;

import com.liulishuo.okdownload.DownloadTask;

/**
 * The download queue under the name the link and voice screens use.
 */
public class DownloadDispatcher extends DownloadManager {
    public void addTask(DownloadTask task, DownloadCallback callback) {
        enqueue(task, callback);
    }
}
