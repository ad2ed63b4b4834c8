package unnamed;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

/**
 * Callbacks for the lifecycle of one download task. EndCause and ResumeFailedCause are the
 * okdownload library's types.
 */
public interface DownloadListener {
    // Every callback has an empty default, so each screen overrides only the ones it needs.
    default void onPending(DownloadTask task) {}
    default void onConnected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {}
    default void onProgress(DownloadTask task, long currentOffset, long totalLength) {}
    default void onBlockProgress(DownloadTask task, int blockIndex, long currentOffset, long blockLength) {}
    default void onBlockComplete(DownloadTask task, int blockIndex, long currentOffset, long blockLength) {}
    default void onPaused(DownloadTask task) {}
    default void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {}
    default void onCompleted(DownloadTask task) {}
    default void onError(DownloadTask task, Exception e) {}
    default void onCanceled(DownloadTask task) {}
    default void onFinished(DownloadTask task) {}


    /**
     * Task start
     *
     * @param task Target task
     */
    default void onTaskStart(DownloadTask task) {}

    /**
     * Task end
     *
     * @param task      target task
     * @param cause     result of this task
     * @param realCause real cause
     */
    default void onTaskEnd(DownloadTask task, EndCause cause, Exception realCause) {}

    /**
     * @param task target task
     * @param info breakpoint information
     */
    default void onConnected(DownloadTask task, BreakpointInfo info) {}


    /**
     * Resume failed
     *
     * @param task  target task
     * @param info  breakpoint information
     * @param cause resume failed cause
     */
    default void onResumeFailed(DownloadTask task, BreakpointInfo info,
                        ResumeFailedCause cause) {}

}
