/*
 * The constructor builds the sheet once with both sliders. Each slider forwards only moves made by
 * the user to whichever Callback the last showPositionDialog call set. The static sheet and slider
 * helpers are shared with other bottom sheets, such as the size dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galravia.videoediter.R;

/**
 * Bottom sheet with two sliders, 0..100, for the caption's place: left/right (50 = centre) and
 * up from the bottom (0 = bottom). Kept between shows, so the sliders keep their values.
 */
public class PositionDialog extends Dialog {
    public interface Callback {
        void onHorizontalChanged(int value);

        void onVerticalChanged(int value);
    }

    private Callback callback;

    public PositionDialog(Context context) {
        super(context, R.style.bottom_dialog);
        LinearLayout content = sheet(this, R.string.text_change_position);
        // Horizontal starts at 50 and vertical at 0. A move is dropped while no callback has been
        // set yet.
        slider(content, R.string.position_horizontal, 100, 50, v -> { if (callback != null) callback.onHorizontalChanged(v); });
        slider(content, R.string.position_vertical, 100, 0, v -> { if (callback != null) callback.onVerticalChanged(v); });
    }

    public void showPositionDialog(Callback callback) {
        // Replaces any earlier callback; the sliders are not reset, so they open where the user
        // last left them.
        this.callback = callback;
        show();
    }

    interface ValueListener {
        void onValue(int value);
    }

    /** Makes the dialog a full-width bottom sheet with a title and returns its content column. */
    static LinearLayout sheet(Dialog dialog, int title) {
        LinearLayout content = new LinearLayout(dialog.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.color.white);
        int pad = AppUtils.dpToPx(16);
        content.setPadding(pad, pad, pad, pad);
        TextView label = new TextView(dialog.getContext());
        label.setText(title);
        content.addView(label);
        dialog.setContentView(content);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        return content;
    }

    /** A labelled slider reporting every value the user moves it to. */
    static SeekBar slider(LinearLayout content, int label, int max, int value, ValueListener listener) {
        TextView text = new TextView(content.getContext());
        text.setText(label);
        content.addView(text);
        SeekBar bar = new SeekBar(content.getContext());
        bar.setMax(max);
        // Setting the start value here reports nothing, because onProgressChanged only forwards
        // changes made by the user.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) listener.onValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(bar);
        return bar;
    }
}
