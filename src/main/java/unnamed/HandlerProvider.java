package unnamed;

import android.os.Handler;
import android.os.Looper;

public class HandlerProvider {
    /** A Handler on the main looper. */
    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
