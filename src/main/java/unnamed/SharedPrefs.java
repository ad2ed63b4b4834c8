/*
 * Reads and writes int values in the private preferences file named "settings", keyed by string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small int settings kept in the app's default preferences file.
 */
public class SharedPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns the int boxed as an Object, or defaultValue when the key is absent.
     */
    public static Object get(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void put(Context context, String key, int value) {
        // apply writes in the background without reporting failure.
        prefs(context).edit().putInt(key, value).apply();
    }
}
