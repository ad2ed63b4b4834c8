/*
 * Static helpers shared by the screens: package presence, dp-to-pixel sizes, time text and an app
 * share sheet.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import com.galravia.videoediter.MoneyApplication;
import com.galravia.videoediter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    /** The Play Store app's package, for market:// links. */
    public static final String STORE_PACKAGE = "com.android.vending";
    public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

    public static boolean isAppInstalled(String pkg) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not on the device,
            // and that becomes false.
            MoneyApplication.getInstance().getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float dp(float dp) {
        // This uses the system display metrics, so a density set on one Context's resources is not
        // taken into account.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 is 26.25, which gives 26.
        return Math.round(dp(dp));
    }

    public static String formatTime(long millis, String pattern) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe, across callers.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }
}
