/*
 * Builds the export dialog in code: two radio groups, one for quality and one for watermark, then
 * three buttons. The neutral button exports subtitles without reading the groups. The positive
 * button reads both groups. It hands the choices to onExportVideo, or calls onWatchAd instead when
 * the watermark is removed without a purchase.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galravia.videoediter.MoneyApplication;
import com.galravia.videoediter.R;

/**
 * The editor's export dialog: the .srt file, or the video at quality 1 (3000k) or 2 (6000k) with
 * the watermark kept (1) or removed (0). Removing it is for the paid app; unpaid, it asks to watch
 * an ad instead.
 */
public class ExportHelper {
    public interface ExportCallback {
        void onWatchAd();

        void onExportSrt();

        void onExportVideo(int quality, int watermark);
    }

    private final Activity activity;

    public ExportHelper(Activity activity) {
        this.activity = activity;
    }

    public void showExportDialog(ExportCallback callback) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = AppUtils.dpToPx(16);
        content.setPadding(pad, pad, pad, 0);
        RadioGroup quality = group(content, R.string.export_quality, R.string.export_quality_1, R.string.export_quality_2);
        RadioGroup watermark = group(content, R.string.trans_export_water, R.string.trans_export_water_show,
                R.string.trans_export_water_hide);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.trans_export_tip)
                .setView(content)
                .setNeutralButton(R.string.export_sub_file, (d, which) -> callback.onExportSrt())
                .setPositiveButton(R.string.export_sub_down, (d, which) -> {
                    // The buttons carry no ids of their own, but RadioGroup generates one for each
                    // child it receives. Comparing with the first child's id therefore tells which
                    // option is checked.
                    boolean keep = watermark.getCheckedRadioButtonId() == watermark.getChildAt(0).getId();
                    if (!keep && !MoneyApplication.getInstance().purchased) {
                        callback.onWatchAd();
                        // Nothing is exported from this click; only onWatchAd is called.
                        return;
                    }
                    // The first option maps to 1 and the second to 2. Watermark is passed as 1
                    // when kept and 0 when removed.
                    int q = quality.getCheckedRadioButtonId() == quality.getChildAt(0).getId() ? 1 : 2;
                    callback.onExportVideo(q, keep ? 1 : 0);
                })
                .setNegativeButton(R.string.game_cancle, null)
                .show();
    }

    /** A titled group of radio buttons, the first one checked. */
    private RadioGroup group(LinearLayout content, int title, int... options) {
        TextView label = new TextView(activity);
        label.setText(title);
        content.addView(label);
        RadioGroup group = new RadioGroup(activity);
        for (int option : options) {
            RadioButton button = new RadioButton(activity);
            button.setText(option);
            group.addView(button);
        }
        ((RadioButton) group.getChildAt(0)).setChecked(true);
        content.addView(group);
        return group;
    }
}
