/*
 * Builds a horizontal bottom bar from a list of menu items, with one inflated view per item sized
 * by its weight, and tracks which item is selected. Callers add items with addItems, may pick a
 * starting position with selectTargetIndex, then call build, which inflates the views and runs
 * initConfig to select the start item. Selection changes go through updateSelection, which flips
 * the views' selected state so each icon's StateListDrawable swaps image, and plays a bounce on
 * the new icon. A position in the list and an item's own index field are different numbers;
 * indexOfItem maps the latter to the former.
 */
package com.galravia.videoediter

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import java.io.Serializable
import androidx.core.content.ContextCompat

class BottomNavigationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the index field of the selected BottomMenuItem, not its position; -1 until a selection
     * is made.
     */
    private var selectedItemIndex: Int = -1

    /**
     * Position selected by build; -1 makes initConfig skip the initial selection, and other
     * out-of-range values fall back to 0.
     */
    private var targetIndex: Int = 0
    /**
     * Position of the selected view, or -1 before any selection; it is passed as prevIndex so the
     * old view gets deselected.
     */
    var currentIndex: Int = -1

    private var lastClickTime = 0L
    var textSizeV = 12f
    private var typeface: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)

    /**
     * updateColors overwrites slot 1 with the selected color and slot 2 with the normal color;
     * slot 0 is set only here.
     */
    private val colors = intArrayOf(
        ContextCompat.getColor(context, R.color.cCCCCCC),
        ContextCompat.getColor(context, R.color.c1987ea),
        ContextCompat.getColor(context, R.color.black))

    /**
     * Disabled, selected and an empty fallback set; StateListDrawable uses the first matching
     * entry, so the empty set has to be added last.
     */
    private val stateSets: Array<IntArray?> = arrayOfNulls<IntArray>(3).apply {
        set(0, intArrayOf(-android.R.attr.state_enabled))
        set(1, intArrayOf(android.R.attr.state_selected))
        set(2, intArrayOf())
    }

    var tabSelectedListener: TabSelectedListener? = null

    private val itemViews = ArrayList<View>()
    private var animator: ValueAnimator? = null

    enum class BottomMenuItemType {
        NORMAL, CENTER, SLICE
    }

    /**
     * index identifies the item to listeners and to selectItem and need not match its position;
     * enableId, when set, supplies the disabled icon.
     */
    data class BottomMenuItem(
        val index: Int,
        var iconId: Int = 0,
        var selectIconId: Int = 0,
        var enableId: Int? = null,
        val viewType: BottomMenuItemType = BottomMenuItemType.NORMAL,
        val viewWeight: Float = 1.0f
    ) : Serializable

    interface TabSelectedListener {
        fun onTabUnselected(tab: Int)
        fun onTabSelected(tab: Int)
        fun onTabReselected(tab: Int)
    }

    private val items = ArrayList<BottomMenuItem>()
    /**
     * A tap on the current position gives onTabReselected; any other tap gives onTabSelected with
     * the tapped item's index, then onTabUnselected with the previously selected index. Neither
     * currentIndex nor the views' selected state changes here.
     */
    private fun onItemClick(i: Int, item: BottomMenuItem, it: View?) {

        tabSelectedListener?.let { listener ->
            if (currentIndex == i) {
                listener.onTabReselected(item.index)
            } else {
                listener.onTabSelected(item.index)
                listener.onTabUnselected(selectedItemIndex)
            }

            lastClickTime = System.currentTimeMillis()
        }
    }

    fun addItems(items: ArrayList<BottomMenuItem>): BottomNavigationView {
        this.items.addAll(items)
        return this
    }

    /**
     * Inflates the slice layout for SLICE items and the default layout otherwise, without
     * attaching it, so that build can attach it with weighted layout params.
     */
    fun createItemView(i: Int, item: BottomMenuItem): View {
        val layoutId = when (item.viewType) {
            BottomMenuItemType.SLICE -> R.layout.layout_bottom_navigation_slice_menu_view
            else -> R.layout.layout_bottom_navigation_menu_view
        }
        val view = LayoutInflater.from(context).inflate(
            layoutId,
            this, false
        )!!

        val iconIv = view.findViewById<AppCompatImageView>(R.id.iconIv)
        val sld = StateListDrawable()
        // The disabled entry is added first, and only when enableId is present, so it takes
        // precedence over selected.
        item.enableId?.let {
            sld.addState(stateSets[0], ContextCompat.getDrawable(iconIv.context, it))
        }
        sld.addState(stateSets[1], ContextCompat.getDrawable(iconIv.context, item.selectIconId))
        sld.addState(stateSets[2], ContextCompat.getDrawable(iconIv.context, item.iconId))
        iconIv.setImageDrawable(sld)

        view.setOnClickListener { onItemClick(i, item, it) }
        return view
    }

    /**
     * Returns the position of the first item whose index field equals item, or -1; with items
     * indexed 5, 7, 9, indexOfItem(7) returns 1.
     */
    fun indexOfItem(item: Int): Int {
        var orderIndex = 0
        items.forEach {
            if (it.index == item) {
                return orderIndex
            }
            orderIndex++
        }
        return -1
    }

    /**
     * Clearing old views first lets build run again after more items are added; zero width lets
     * LinearLayout split the width by viewWeight.
     */
    fun build() {
        orientation = HORIZONTAL
        removeAllViews()
        itemViews.clear()

        items.forEachIndexed { index, item ->
            val view = createItemView(index, item)
            itemViews.add(view)

            addView(
                view, LayoutParams(
                    0, LayoutParams.MATCH_PARENT,
                    item.viewWeight
                )
            )

        }

        invalidate()
        initConfig()

    }

    /**
     * With three items and targetIndex 5, the target resets to 0, view 0 is selected, and the
     * listener receives items[0].index.
     */
    fun initConfig() {
        if (targetIndex == -1 || items.isEmpty()) return

        if (targetIndex < 0 || targetIndex >= items.size) {
            targetIndex = 0
        }
        updateSelection(targetIndex, currentIndex)

        currentIndex = targetIndex
        selectedItemIndex = items[currentIndex].index
        tabSelectedListener?.onTabSelected(selectedItemIndex)
    }

    /**
     * Cancelling the running animation fires its ScaleResetListener, which returns the previous
     * icon to scale 1. Over 300 ms the new icon goes from 0.8 to 1.0 to 1.2 and back to 1.0.
     */
    fun startBounceAnimation(view: View) {
        animator?.cancel()

        val scaleKeyFrames = ValueAnimator.ofFloat(0.8f, 1.0f, 1.2f, 1.0f)
        scaleKeyFrames.duration = 300
        scaleKeyFrames.addUpdateListener {
            updateItemScale(view, it)
        }

        scaleKeyFrames.addListener(BounceAnimatorListener(view))
        scaleKeyFrames.addListener(ScaleResetListener(view))

        animator = scaleKeyFrames
        scaleKeyFrames.start()
    }

    /**
     * Only stores the position; it takes effect on the next build or initConfig.
     */
    fun selectTargetIndex(index: Int): BottomNavigationView {
        this.targetIndex = index
        return this
    }

    fun updateColors(normalColor: Int, selectColor: Int) {
        colors[1] = ContextCompat.getColor(context, selectColor)
        colors[2] = ContextCompat.getColor(context, normalColor)
    }

    /**
     * Positions outside the view list, such as -1, are ignored, so this also works for the first
     * selection.
     */
    fun updateSelection(targetIndex: Int, prevIndex: Int) {
        if (targetIndex in (0 until itemViews.size)) {
            val selectedView = itemViews[targetIndex]
            selectedView.isSelected = true

            // 获取选中项的ImageView
            val selectedIcon = selectedView.findViewById<View>(R.id.iconIv)
            // 添加跳动动画
            startBounceAnimation(selectedIcon)
        }

        if (prevIndex in (0 until itemViews.size) && prevIndex != targetIndex) {
            val previousView = itemViews[prevIndex]
            previousView.isSelected = false
        }
    }

    /**
     * 控制选中item的图片的缩放
     */
    private fun updateItemScale(iconIv: View, it: ValueAnimator) {
        iconIv.scaleX = it.animatedValue as Float
        iconIv.scaleY = it.animatedValue as Float
    }

    /**
     * Takes an item's index field, not a position; unknown values return early, and the listener
     * is not called.
     */
    fun selectItem(item: Int) {
        val index = indexOfItem(item)
        if (index == -1) return

        updateSelection(index, currentIndex)

        currentIndex = index
        selectedItemIndex = items[currentIndex].index
    }

    /**
     * Sets only left padding on the first item view and zeroes its other sides; does nothing
     * before build.
     */
    fun setStartViewPadding(padding: Int) {
        if (itemViews.size > 0) {
            itemViews[0].setPadding(padding, 0, 0, 0)
        }
    }

    /**
     * On each repeat, adds one more ScaleResetListener to the animation; the other callbacks do
     * nothing.
     */
    private class BounceAnimatorListener(private val view: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
            animation.addListener(ScaleResetListener(view))
        }
    }

    /**
     * Changes only the views that exist now, so call it after build; each layout needs a nameTv.
     */
    fun setTextSize(size: Float) {
        itemViews.forEach {
            val tv = it.findViewById<AppCompatTextView>(R.id.nameTv)

            tv.setTextSize(size)
        }
    }

    fun setTextTypeStyle(typeface: Typeface) {
        this.typeface = typeface
    }
}
