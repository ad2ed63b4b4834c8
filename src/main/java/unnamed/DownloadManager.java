/*
 * Holds okdownload tasks in maps until a start call looks one up and enqueues it with okdownload.
 * It wraps okdownload's DownloadListener1 events into calls on the DownloadListener saved at
 * enqueue time. Tasks can be found by id or by filename, listeners only by id.
 */
package unnamed;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps queued okdownload tasks with their listeners until they are started by id or file name,
 * and passes okdownload's events on to the listener.
 */
public class DownloadManager {
    private final Map<Object, DownloadTask> tasks = new HashMap<>();
    private final Map<Object, DownloadListener> listeners = new HashMap<>();

    public void enqueue(DownloadTask task, DownloadListener listener) {
        // Both keys go into one map. The int id is boxed to Integer and never equals a String
        // filename, so the two keys do not clash. A later task with the same id or filename
        // replaces the earlier one.
        tasks.put(task.getId(), task);
        tasks.put(task.getFilename(), task);
        listeners.put(task.getId(), listener);
        // onPending fires right away, before any start.
        listener.onPending(task);
    }

    public void start(int id) {
        start(tasks.get(id));
    }

    public void start(String filename) {
        start(tasks.get(filename));
    }

    public void cancel(int id) {
        DownloadTask task = tasks.get(id);
        if (task != null) task.cancel();
    }

    private void start(DownloadTask task) {
        if (task == null) return;
        // The listener is found by id even when the task is started by filename.
        final DownloadListener listener = listeners.get(task.getId());
        task.enqueue(new DownloadListener1() {
            @Override
            public void taskStart(@NonNull DownloadTask task, @NonNull Listener1Assist.Listener1Model model) {
                listener.onTaskStart(task);
            }

            @Override
            public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
                listener.onResumeFailed(task, cause);
            }

            @Override
            public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long totalLength) {
                BreakpointInfo info = task.getInfo();
                // When breakpoint info exists, the listener hears onConnected twice: once with the
                // info, then once with the block count and offsets.
                if (info != null) listener.onConnected(task, info);
                listener.onConnected(task, blockCount, currentOffset, totalLength);
            }

            @Override
            public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
                listener.onProgress(task, currentOffset, totalLength);
            }

            @Override
            public void taskEnd(@NonNull DownloadTask task, @NonNull EndCause cause, @Nullable Exception realCause,
                                @NonNull Listener1Assist.Listener1Model model) {
                // The order is onTaskEnd first, then exactly one of completed, canceled or error,
                // then onFinished. Error covers every other end cause, and realCause may be null.
                listener.onTaskEnd(task, cause, realCause);
                if (cause == EndCause.COMPLETED) {
                    listener.onCompleted(task);
                } else if (cause == EndCause.CANCELED) {
                    listener.onCanceled(task);
                } else {
                    listener.onError(task, realCause);
                }
                listener.onFinished(task);
            }
        });
    }
}
