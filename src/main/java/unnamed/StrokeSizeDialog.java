package unnamed;

import android.app.Dialog;
import android.content.Context;

import com.galravia.videoediter.R;

/** Bottom sheet with one slider for the caption size, 5..40 sp (14 at first, as the preview). */
public class StrokeSizeDialog extends Dialog {
    public interface Callback {
        void onSizeChanged(float size);
    }

    private static final int MIN = 5;
    private Callback callback;

    public StrokeSizeDialog(Context context) {
        super(context, R.style.bottom_dialog);
        PositionDialog.slider(PositionDialog.sheet(this, R.string.text_change_size), R.string.text_change_size,
                40 - MIN, 14 - MIN, v -> { if (callback != null) callback.onSizeChanged(v + MIN); });
    }

    public void showSizeDialog(Callback callback) {
        this.callback = callback;
        show();
    }
}
