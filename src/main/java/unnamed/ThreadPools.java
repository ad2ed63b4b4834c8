/*
 * Helpers for background work. newThreadPool builds a single-thread executor whose named threads
 * set an Android thread priority when they start. executeWithCallback runs a Callable on any
 * executor and posts its result, or null on failure, to the handler returned by HandlerProvider.
 * submitWithTimeout blocks the caller until the result arrives or the timeout in milliseconds
 * passes.
 */
package unnamed;

import android.os.Handler;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * 线程池
 */
public class ThreadPools {
    public ThreadPools() {
    }

    /**
     * 创建一个最多同时处理1个线程的线程池
     * 对创建的线程进行复用时间为keepAliveMillis的
     *
     * @param name             线程名
     * @param priority         优先级
     * @param keepAliveMillis 保存时间毫秒
     * @return 线程池
     */
    public static ThreadPoolExecutor newThreadPool(String name, int priority, int keepAliveMillis) {
        ThreadFactory threadFactory = new NamedThreadFactory(name, priority);
        // With a core size of 0, a maximum of 1 and an unbounded queue, at most one thread runs
        // and the other tasks wait in FIFO order. An idle thread exits after keepAliveMillis.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                0,//核心线程数
                1,//最大线程数
                keepAliveMillis,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                threadFactory);
        //保存时间
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }


    /**
     * 线程池执行
     *
     * @param executor Executor
     * @param task     要执行的线程
     * @param callback 回调函数
     * @param <T>      返回标识
     */
    public static <T> void executeWithCallback(Executor executor, Callable<T> task, ResultCallback<T> callback) {
        // The handler is fetched on the calling thread, before the task is queued.
        Handler h = HandlerProvider.getHandler();
        executor.execute(new CallbackTask<>(h, task, callback));
    }


    /**
     * 向线程池提交线程
     *
     * @param executor ExecutorService
     * @param task     要执行的线程
     * @param timeout  超时
     * @param <T>      返回标识
     * @return 返回
     * @throws InterruptedException 中断异常
     */
    public static <T> T submitWithTimeout(ExecutorService executor, Callable<T> task, int timeout) throws InterruptedException {
        Future<T> future = executor.submit(task);
        try {
            // A failure inside the task is wrapped in a RuntimeException. A timeout is reported as
            // InterruptedException("timeout"). The future is not cancelled here, so the task keeps
            // running after a timeout.
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {
        public String threadName;
        public int priority;

        public NamedThreadFactory(String threadName, int priority) {
            this.threadName = threadName;
            this.priority = priority;
        }

        public Thread newThread(Runnable r) {
            // Every thread from one factory gets the same name and priority.
            return new PriorityThread(r, this.threadName, this.priority);
        }

        public static class PriorityThread extends Thread {
            public final int priority;

            public PriorityThread(Runnable target, String name, int priority) {
                super(target, name);
                this.priority = priority;
            }

            public void run() {
                // Process.setThreadPriority with a single argument affects the calling thread, so
                // it must run here, on the new thread itself.
                Process.setThreadPriority(this.priority);
                super.run();
            }
        }
    }

    public static class CallbackTask<T> implements Runnable {
        public Callable<T> callable;
        public ResultCallback<T> callback;
        public Handler handler;

        public CallbackTask(Handler handler, Callable<T> callable, ResultCallback<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        public void run() {
            T result = null;

            // 出错时回调 null
            try {
                // Any exception is swallowed and the result stays null, so the callback cannot
                // tell a failure apart from a task that returned null.
                result = this.callable.call();
            } catch (Exception ignored) {
            }

            // Copied into locals for the posted Runnable. onResult therefore runs on the handler's
            // thread, not the worker.
            ResultCallback<T> target = this.callback;
            T value = result;
            this.handler.post(new Runnable() {
                public void run() {
                    target.onResult(value);
                }
            });
        }
    }
}
