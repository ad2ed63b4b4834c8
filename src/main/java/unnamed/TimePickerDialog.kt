/*
 * Bottom-sheet dialog for picking a time in milliseconds with two snapping wheels: whole seconds
 * from a start time to an end time, and hundreds of milliseconds from 000 to 900. The constructor
 * builds both wheels and fills the milliseconds labels. setup must follow: it fills the seconds
 * labels, sets and scrolls to both selections, and shows the dialog. A click on a wheel item, or a
 * scroll that comes to rest, sets that wheel's selected position and calls updateTimeText, which
 * recomputes selectedTime from both positions. OK reports selectedTime to the listener.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.galravia.videoediter.R

class TimePickerDialog : Dialog {

    /**
     * Seconds labels, one for each whole second in [start, end); the seconds wheel decoration
     * reads their count live to find the last item.
     */
    val labels = ArrayList<String>()

    /**
     * startTime rounded down to a whole second, e.g. 12345 becomes 12000; it is the time of
     * seconds position 0.
     */
    private var baseTime = 0L
    /**
     * In milliseconds; it keeps setup's exact value until a wheel changes, then holds baseTime
     * plus a multiple of 100.
     */
    private var selectedTime = 0L

    private var callback: OnTimeSelectedListener? = null
    private var timeView: AppCompatTextView? = null
    private var secondsRecycler: RecyclerView? = null
    private var secondsAdapter: WheelAdapter? = null
    private var millisRecycler: RecyclerView? = null
    private var millisAdapter: WheelAdapter? = null

    constructor(context: Context) : this(context, 0)

    constructor(context: Context, themeResId: Int) : super(context, R.style.bottom_dialog) {
        setContentView(R.layout.time_dialog)
        window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window!!.setGravity(Gravity.BOTTOM)
        timeView = findViewById(R.id.timeTv)
        secondsRecycler = findViewById(R.id.recyclerView)

        val cl = findViewById<View>(R.id.rootCl)
        // The root view is 40 percent of screen height, e.g. 800 pixels on a 2000-pixel screen.
        cl.layoutParams.height = (ScreenUtils.getScreenHeight(context) * 0.4).toInt()

        // Dismisses without calling the listener.
        findViewById<View>(R.id.cancelTv).setOnClickListener {
            dismiss()
        }

        findViewById<View>(R.id.okTv).setOnClickListener {
            // Reports the value given to setup, or the one last computed by updateTimeText.
            callback?.onTimeSelected(selectedTime)
            dismiss()
        }

        secondsAdapter = WheelAdapter(context)
        val snapHelper = LinearSnapHelper()
        // Snapping makes the wheel come to rest centred on one item, which the scroll listener
        // reads as the selection.
        snapHelper.attachToRecyclerView(secondsRecycler!!)
        secondsRecycler!!.layoutManager =
            LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        secondsRecycler!!.adapter = secondsAdapter
        secondsRecycler!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val position: Int = parent.getChildAdapterPosition(view)
                if (position == 0) {
                    outRect.set(0, 50, 0, 0) // 第一个item的上边距
                } else if (position == labels.size - 1) {
                    outRect.set(0, 0, 0, 50) // 最后一个item的下边距
                } else {
                    outRect.set(0, 0, 0, 0)
                }
            }
        })
        secondsAdapter?.setOnItemClickListener { view, pos ->
            secondsAdapter?.setSelectedPosition(pos)
            secondsAdapter?.notifyDataSetChanged()
            updateTimeText()
        }
        // The listener receives the dialog so it can reach the private adapter and updateTimeText.
        secondsRecycler!!.addOnScrollListener(TimeScrollListener(snapHelper, this))

        millisRecycler = findViewById(R.id.recyclerView2)
        millisAdapter = WheelAdapter(context)
        val millisSnapHelper = LinearSnapHelper()
        millisSnapHelper.attachToRecyclerView(millisRecycler!!)
        millisRecycler!!.layoutManager =
            LinearLayoutManager(context, LinearLayout.VERTICAL, false)
        millisRecycler!!.adapter = millisAdapter
        millisRecycler!!.addItemDecoration(TimeItemDecoration())
        millisAdapter?.setOnItemClickListener { view, pos ->
            millisAdapter?.setSelectedPosition(pos)
            millisAdapter?.notifyDataSetChanged()
            updateTimeText()
        }
        millisRecycler!!.addOnScrollListener(MillisScrollListener(millisSnapHelper, this))
        // Ten labels, so milliseconds position i stands for i * 100 ms, e.g. position 6 is 600.
        val millisLabels = ArrayList<String>()
        millisLabels.add("000")
        millisLabels.add("100")
        millisLabels.add("200")
        millisLabels.add("300")
        millisLabels.add("400")
        millisLabels.add("500")
        millisLabels.add("600")
        millisLabels.add("700")
        millisLabels.add("800")
        millisLabels.add("900")
        millisAdapter?.setData(millisLabels)
    }

    /**
     * The fixed last index 9 matches the ten milliseconds labels.
     */
    class TimeItemDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position: Int = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.set(0, 50, 0, 0) // 第一个item的上边距
            } else if (position == 9) {
                outRect.set(0, 0, 0, 50) // 最后一个item的下边距
            } else {
                outRect.set(0, 0, 0, 0)
            }
        }
    }

    /**
     * Worked example: startTime 12345, selectedTime 15678 and endTime 20000 give start 12 and end
     * 20, labels for seconds 12 to 19 (end excluded), seconds position 15 - 12 = 3 and
     * milliseconds position 678 / 100 = 6. The text shows 15678 until a wheel moves, then 12000 +
     * 3000 + 600 = 15600.
     */
    fun setup(
        startTime: Long,
        selectedTime: Long,
        endTime : Long,
        callback: OnTimeSelectedListener
    ) {
        this.baseTime = startTime / 1000 * 1000
        this.selectedTime = selectedTime
        this.callback = callback

        val start = startTime / 1000
        val end = endTime / 1000
        // No labels are made when end is not above start in whole seconds.
        for (item in start until end) {
            labels.add(TimeFormatter.formatLabel(item * 1000))
        }
        secondsAdapter?.setData(labels)
        secondsAdapter?.setSelectedPosition((selectedTime / 1000).toInt() - start.toInt())
        secondsAdapter?.notifyDataSetChanged()

        // Shows the exact selectedTime, including any part below 100 ms.
        timeView?.text = TimeFormatter.formatTime(selectedTime)
        secondsRecycler!!.scrollToPosition(secondsAdapter?.getSelectedPosition() ?: 0)
        millisAdapter?.setSelectedPosition(((selectedTime % 1000) / 100).toInt())
        millisAdapter?.notifyDataSetChanged()
        millisRecycler!!.scrollToPosition(millisAdapter?.getSelectedPosition() ?: 0)
        show()
    }

    /**
     * Drops any part below 100 ms because only baseTime and the two wheel positions feed the sum;
     * both adapters are asserted non-null.
     */
    private fun updateTimeText() {
        selectedTime = baseTime + secondsAdapter!!.getSelectedPosition() * 1000L + millisAdapter!!.getSelectedPosition() * 100L
        timeView?.text = TimeFormatter.formatTime(selectedTime)
    }

    /**
     * When scrolling comes to rest with rows visible, the snapped row's adapter position becomes
     * the seconds selection; a scroll that has not settled changes nothing.
     */
    class TimeScrollListener(
        private val snapHelper: LinearSnapHelper,
        private val dialog: TimePickerDialog
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.childCount > 0) {
                val snapView = snapHelper.findSnapView(recyclerView.layoutManager)
                snapView?.let {
                    val index = recyclerView.getChildAdapterPosition(it)
                    dialog.secondsAdapter?.setSelectedPosition(index)
                    dialog.secondsAdapter?.notifyDataSetChanged()
                    dialog.updateTimeText()
                }
            }
        }
    }

    /**
     * Same as TimeScrollListener, but for the milliseconds wheel.
     */
    class MillisScrollListener(
        private val snapHelper: LinearSnapHelper,
        private val dialog: TimePickerDialog
    ) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.childCount > 0) {
                val snapView = snapHelper.findSnapView(recyclerView.layoutManager)
                snapView?.let {
                    val index = recyclerView.getChildAdapterPosition(it)
                    dialog.millisAdapter?.setSelectedPosition(index)
                    dialog.millisAdapter?.notifyDataSetChanged()
                    dialog.updateTimeText()
                }
            }
        }
    }

    /**
     * Receives the chosen time in milliseconds.
     */
    interface OnTimeSelectedListener {
        fun onTimeSelected(time: Long)
    }
}
