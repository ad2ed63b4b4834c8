/*
 * Each show call builds a new AlertDialog around a fresh EditText, prefilled with the given text.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.galravia.videoediter.R;

/** Asks for a sticker's text; OK hands the typed text to the callback. */
public class TextInputDialog {
    public interface Callback {
        void onConfirm(String text);
    }

    private final Activity activity;

    public TextInputDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(Callback callback, String initialText) {
        EditText edit = new EditText(activity);
        edit.setText(initialText);
        // Cancel only closes the dialog. OK passes the text as typed, which may be empty, and
        // closing the dialog any other way calls nothing.
        new AlertDialog.Builder(activity)
                .setView(edit)
                .setPositiveButton(R.string.game_ok, (d, which) -> callback.onConfirm(edit.getText().toString()))
                .setNegativeButton(R.string.game_cancle, null)
                .show();
    }
}
