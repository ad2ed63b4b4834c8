/*
 * Bottom-styled dialog for editing a subtitle entry's text and times, optionally together with the
 * following entry. The constructor inflates the layout and wires click handlers; showEdit must
 * then supply the entries, time limit and callback before the buttons act on anything. Time
 * pickers write new start or end times straight into the current entry and refresh the labels.
 * Save copies the edited text into the entries and reports them through the callback, or reports
 * cancel when the checked text is blank.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.galravia.videoediter.R
import com.galravia.videoediter.TextSrtAn

class TextSrtEditDialog : Dialog {

   constructor(context: Context): this(context, 0)

    constructor(context: Context, themeResId: Int) : super(context, R.style.bottom_dialog) {
        setContentView(R.layout.tran_edit_text)
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window!!.setGravity(Gravity.CENTER)
        findViewById<View>(R.id.cancelTv).setOnClickListener { v -> onCancelClick(v) }

        startTimeView = findViewById(R.id.startTv)
        newEditText = findViewById(R.id.newEditTv)
        editText = findViewById(R.id.editTv)
        endTimeView = findViewById(R.id.endTv)

        startTimeView?.setOnClickListener { v -> onStartClick(context, v)}
        endTimeView?.setOnClickListener { v -> onEndClick(context, v)}

        findViewById<View>(R.id.saveTv).setOnClickListener { v -> onSaveClick(v) }
        findViewById<View>(R.id.delIv).setOnClickListener { v -> onDeleteClick(v) }
    }

    /**
     * Set by showEdit; with a next entry present, it hides editText and makes save blank-check
     * only newEditText.
     */
    private var multiEdit = false
    private var callback: Callback? = null
    private var currentSrt: TextSrtAn? = null
    private var nextSrt: TextSrtAn? = null

    private var maxTime:Long = 0

    /**
     * These null initializers run before the constructor body, which then assigns the found views,
     * so all four are set once construction ends.
     */
    private var startTimeView: AppCompatTextView? = null
    private var newEditText: AppCompatEditText? = null
    private var editText: AppCompatEditText? = null
    private var endTimeView:AppCompatTextView? = null

    private fun onCancelClick(v: View) {
        dismiss()
    }

    /**
     * Only notifies the callback; this method itself does not dismiss the dialog.
     */
    private fun onDeleteClick(v:View) {
        callback?.onCancel()
    }

    private fun onStartClick(context: Context, v: View) {
        // Does nothing before showEdit supplies an entry; otherwise the picker gets 0 and the
        // entry's current start and end times.
        if (currentSrt != null) {
            val timePickerDialog = TimePickerDialog(context)
            timePickerDialog.setup(0L, currentSrt!!.startTime, currentSrt!!.endTime, StartTimeListener(this))
        }
    }

    private fun onEndClick(context: Context, v: View) {
        if (currentSrt != null) {
            val timePickerDialog = TimePickerDialog(context)
            // The end picker gets the entry's start and end times plus the maxTime stored by
            // showEdit.
            timePickerDialog.setup(currentSrt!!.startTime, currentSrt!!.endTime, maxTime, EndTimeListener(this))
        }
    }


    private fun onSaveClick(v: View) {
        // Multi-edit with a next entry: editText is hidden, so the blank check uses newEditText;
        // if it holds only spaces, onCancel fires instead of onSave.
        if (multiEdit && nextSrt != null) {
            if (newEditText?.text.toString().isBlank()) {
                if (currentSrt != null)
                    callback?.onCancel()
            } else {
                currentSrt?.msg = editText?.text.toString()
                nextSrt?.msg = newEditText?.text.toString()
                currentSrt?.let { callback?.onSave(it, nextSrt) }
            }
        } else  {
            // Single edit: a blank main field means cancel, reported only when an entry is loaded.
            if (editText?.text.toString().isBlank()) {
                if (currentSrt != null)
                    callback?.onCancel()
            } else {
                currentSrt?.msg = editText?.text.toString()
                // Only a shown field holds the next subtitle's text.
                if (newEditText?.visibility == View.VISIBLE)
                    nextSrt?.msg = newEditText?.text.toString()
                currentSrt?.let { callback?.onSave(it, nextSrt) }
            }
        }


        // Runs on every path, including after onCancel, so each save tap closes the dialog.
        dismiss()
    }

    /**
     * Holds the dialog so it can update the private entry and label; with no entry loaded the time
     * is dropped and the label shows 0 formatted.
     */
    private class StartTimeListener(private val dialog: TextSrtEditDialog) : TimePickerDialog.OnTimeSelectedListener {
        override fun onTimeSelected(startTime: Long) {
            if (dialog.currentSrt != null) {
                dialog.currentSrt?.startTime = startTime
            }

            dialog.startTimeView?.text = TimeFormatter.formatTime(dialog.currentSrt?.startTime ?: 0L)
        }
    }

    private class EndTimeListener(private val dialog: TextSrtEditDialog) : TimePickerDialog.OnTimeSelectedListener {
        override fun onTimeSelected(endTime: Long) {
            if (dialog.currentSrt != null) {
                dialog.currentSrt?.endTime = endTime
            }

            dialog.endTimeView?.text = TimeFormatter.formatTime(dialog.currentSrt?.endTime ?: 0L)
        }
    }

    /**
     * onSave gets the current entry with its updated text and the possibly null next entry;
     * onCancel comes from delete and from saving blank text.
     */
    interface Callback {
        fun onSave(editable: TextSrtAn, nextSrt: TextSrtAn?)
        fun onCancel()
    }

    fun showEdit(curSrt: TextSrtAn?, nextSrt: TextSrtAn?, multiEdit:Boolean, showNewEdit:Boolean, maxTime:Long, callBack: Callback) {
        this.callback = callBack
        this.currentSrt = curSrt
        this.nextSrt = nextSrt
        this.maxTime = maxTime
        this.startTimeView?.text = TimeFormatter.formatTime(curSrt?.startTime ?: 0L)
        this.endTimeView?.text = TimeFormatter.formatTime(curSrt?.endTime ?: 0L)
        this.editText?.setText(curSrt?.msg ?: "")
        this.multiEdit = multiEdit
        // The field is made visible only when showNewEdit is set and a next entry exists; this
        // class never hides it or re-shows editText, so visibility from an earlier showEdit call
        // carries over.
        if (showNewEdit && this.nextSrt != null) {
            this.newEditText?.setVisibility(View.VISIBLE)
            this.newEditText?.setText(nextSrt?.msg ?: "")
        }

        if (this.multiEdit && this.nextSrt != null) {
            this.editText?.setVisibility(View.GONE)
        }
        // Shown last, after every view holds the new entry's values.
        super.show()
    }
}
