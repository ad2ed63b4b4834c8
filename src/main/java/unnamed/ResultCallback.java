package unnamed;

/** Receives a task's result on the handler's thread. */
public interface ResultCallback<T> {
    void onResult(T result);
}
