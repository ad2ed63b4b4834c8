package unnamed;

import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

/**
 * Callbacks for the lifecycle of one download task. EndCause and ResumeFailedCause are the
 * okdownload library's types.
 */
public abstract interface DownloadListener {

    /**
     * Task start
     *
     * @param task Target task
     */
    void onTaskStart(DownloadTask task);

    /**
     * Task end
     *
     * @param task      target task
     * @param cause     result of this task
     * @param realCause real cause
     */
    void onTaskEnd(DownloadTask task, EndCause cause, Exception realCause);

    /**
     * @param task target task
     * @param info breakpoint information
     */
    void onConnected(DownloadTask task, BreakpointInfo info);


    /**
     * Resume failed
     *
     * @param task  target task
     * @param info  breakpoint information
     * @param cause resume failed cause
     */
    void onResumeFailed(DownloadTask task, BreakpointInfo info,
                        ResumeFailedCause cause);

}
