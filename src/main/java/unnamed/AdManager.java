package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.galravia.videoediter.R;

/**
 * The ad entry of a screen. Banners are not shown; show() is the subscription tip dialog, whose
 * "watch" button asks the host (AdListener.showOrLoadAd) for a rewarded ad.
 */
public class AdManager {
    private Activity activity;
    private AdListener listener;
    private AlertDialog dialog;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.sub_dialog_tip)
                .setPositiveButton(R.string.sub_dialog_tip_watch, (d, which) -> {
                    if (listener != null) listener.showOrLoadAd();
                })
                .setNegativeButton(R.string.game_cancle, null)
                .show();
    }

    public void destroy() {
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
