package unnamed;

import android.app.Activity;

/**
 * The main screen's second ad dialog; it behaves as AdManager's tip dialog.
 */
public class AdDialog extends AdManager {
    public AdDialog(Activity activity) {
        super(activity);
    }
}
