/*
 * Draws a stack of stickers, drawable or text, over the image this view shows, and turns touches
 * into selecting, dragging, corner-handle scaling and two-finger scale-and-rotate. All stickers
 * sit in one list: the last entry is drawn last and hit-tested first, and selecting a sticker
 * swaps it to the end. Each gesture posts a transform onto the selected sticker's matrix and then
 * calls updateMatrix, so its points(), read here as four corner x,y pairs in outline order, follow
 * the change. onTouchEvent picks a touchState on the down events, and later move events act on
 * that state and invalidate. onDraw then repaints the stickers, the dashed group border and the
 * selection outline, and listener callbacks report adds, selection, double taps and drag ends.
 */
package com.galravia.videoediter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathEffect
import android.graphics.PathMeasure
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import java.util.Collections
import kotlin.math.abs
import kotlin.math.sqrt
import unnamed.AppUtils
import androidx.core.content.ContextCompat
import unnamed.DrawableSticker
import unnamed.ScaleHandle
import unnamed.StickerItem
import unnamed.TextSticker
import unnamed.TouchGeometry
import androidx.core.graphics.drawable.toBitmap

/**
 * Image view that also owns the sticker list and the touch state machine that edits it.
 */
class MarkStickerView : AppCompatImageView {

    /**
     * Bounds in px of all visible stickers, rewritten by drawBorder on every draw and built lazily
     * by getSizeRect.
     */
    private var sizeRect: Rect? = null
    /**
     * Last corner-scale limit worked out by scaleSticker. It is public, so it can be read after a
     * gesture.
     */
    var radius: Float = 0f
    private var lastPinchDistance: Float = 0f      // 上一次两指间距
    private var lastRotation: Float = 0f         // 上一次两指的旋转角度
    /**
     * Zero means no angle has been taken yet in this gesture, so rotateSticker skips the first
     * move and only records the angle.
     */
    private var lastAngle: Float = 0f          // 上一次旋转按钮与贴图中点的角度
    private lateinit var mStickerPaint:     Paint
    private lateinit var mBgPaint:          Paint
    private lateinit var mBtnPaint:         Paint
    private lateinit var textPaint:        Paint
    private lateinit var mLinePaint:        Paint
    private var actionButton:      ScaleHandle? = null
    var currentSticker:    StickerItem? = null
    var maxStickerCount:   Int = 0
    var minStickerSizeScale: Float = 0f
    var imageBeginScale:   Float = 0f
    var outLineWidth:       Int = 0
    var outLineColor:       Int = 0

    /**
     * Set to the last list index whenever a sticker is added or moved to the top, and set to -1
     * when the selection is cleared.
     */
    private var currentIndex:        Int = -1
    private var path: Path = Path()
    /**
     * A sticker whose first edge (corner 0 to corner 1) is no longer than this is flagged as small
     * when its action button is drawn.
     */
    private var hitRadius:           Int = AppUtils.dp(80f).toInt()
    /**
     * One shared instance: calculateMidPoint overwrites it and returns it, and scaleAndRotate uses
     * it as the pivot for the whole pinch.
     */
    private var midPoint =             PointF()
    /**
     * Time of the last down on a sticker. Two downs less than 300 ms apart count as a double
     * click.
     */
    private var lastClickTime:       Long = 0
    /**
     * True from a down on a sticker until the first move. If it is still true at the up, the touch
     * was a tap, so no drag-end is reported.
     */
    private var pendingClick:        Boolean = false
    /**
     * -1 means not set, and the getters then fall back to measured sizes.
     */
    private var stickerViewWidth:    Int = -1            //控件的宽度
    var mHeight:   Int = -1               // 控件的高度
    private var clickListener:       StickerListener? = null

    private val stickersLazy:         Lazy<ArrayList<StickerItem>>       = lazy { ArrayList() }
    private val lastPointLazy:        Lazy<PointF>        = lazy { PointF() }
    private val tempRectFLazy:        Lazy<RectF>         = lazy { RectF() }
    /**
     * Dash of 5 px on and 5 px off, starting 1 px into the pattern, used for the group border
     * line.
     */
    private val effectsLazy:          Lazy<DashPathEffect>      = lazy { DashPathEffect(floatArrayOf(5f, 5f), 1f) }
    private fun getEffects():          PathEffect           { return effectsLazy.value }

    private fun getLastPoint():         PointF                 { return lastPointLazy.value }
    private fun getMStickers():        ArrayList<StickerItem>   { return stickersLazy.value }
    private fun getTempRectF():         RectF                  { return tempRectFLazy.value }
    private var touchState           = TouchState.TOUCHING_OUTSIDE
    private val oneDp                = AppUtils.dp(1f)
    private val linePadding          = AppUtils.dp(4f)
    private val btnRadius            = AppUtils.dp(12f)
    private val edgeOffset           = AppUtils.dp(10f).toFloat()
    private val selectedColor        = ContextCompat.getColor(context, R.color.c1987ea)
    private val unselectedColor      = ContextCompat.getColor(context, R.color.main_black_10)

    /**
     * Only SDK 30 and later fill realSize. On older versions the point keeps its default of (0,
     * 0), so this returns 0.
     */
    private val screenWidth:         Int get() {
        val realSize = Point()
        // SDK 30 及以上通过 display 的 getRealSize(realSize) 获取屏幕宽度
        if (Build.VERSION.SDK_INT >= 30) {
            context.display!!.getRealSize(realSize)
        }
        return realSize.x
    }
    /**
     * Colours the action button stroke for a selected drawable sticker. setGrayColor below is used
     * for text stickers.
     */
    private fun setColor(handle: ScaleHandle?) {
        handle?.setStrokeColor(ContextCompat.getColor(context, R.color.c1987ea))
    }
    private fun setGrayColor(handle: ScaleHandle?) {
        handle?.setStrokeColor(ContextCompat.getColor(context, R.color.cACACAC))
    }
    constructor(context: Context) : super(context) {
        initPaints(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttrs(context, attrs)
        initPaints(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(context, attrs)
        initPaints(context)
    }
    /**
     * A new sticker added while another is selected takes a copy of that sticker's matrix, shifted
     * 20 px right and down, and is marked as initialised so drawStickers does not re-centre it.
     * With nothing selected the sticker stays uninitialised and is centred on its first draw.
     */
    private fun setPreMatrix(sticker: StickerItem) {
        this.currentSticker?.let {
            sticker.matrix().set(it.matrix())
            sticker.matrix().postTranslate(20f, 20f)
            sticker.updateMatrix()
            sticker.setInit(true)
        }
    }

    /**
     * The sticker starts at half the drawable's intrinsic size, for example 400x300 becomes
     * 200x150. It is appended at the top of the stack and selected, then listeners are told.
     */
    fun addDrawableSticker(drawable: Drawable, scale: Float, tabId: String) {
        // 调整贴图默认大小
        val width = (drawable.intrinsicWidth * 0.5f).toInt()
        val height = (drawable.intrinsicHeight * 0.5f).toInt()
        val sticker = DrawableSticker(drawable, getStickerViewW(), width, height).apply {
            this.setTabId(tabId)
        }
        setPreMatrix(sticker)
        getMStickers().add(sticker)
        currentIndex = getMStickers().size - 1
        currentSticker = sticker
        invalidate()
        clickListener?.onStickerAdded(sticker)
    }
    fun addTextSticker(textView: AppCompatTextView) {
        // The width comes from imageBeginScale and the height is 30% of it. With a 1080 px view
        // and the default 0.5 this gives 540x162.
        val width = (getStickerViewW() * imageBeginScale).toInt()
        val height = (width * 0.3).toInt()
        val text = TextSticker(textView, width, height)
        setPreMatrix(text)
        getMStickers().add(text)
        currentIndex = getMStickers().size - 1
        currentSticker = text
        invalidate()
        clickListener?.onStickerAdded(text)
    }
    // 计算两个触摸点的中点

    fun calculateMidPoint(event: MotionEvent?): PointF {
        // Fewer than two pointers resets the shared point to (0, 0). If reading a pointer throws,
        // the catch leaves the point at its previous value.
        if (event == null || event.getPointerCount() < 2) {
            midPoint.set(0f, 0f)
            return midPoint
        }
        try {
            val x = event.getX(0) + event.getX(1)
            val y = event.getY(0) + event.getY(1)
            midPoint.set(x / 2, y / 2)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return midPoint
    }

    /**
     * Drops every sticker and the selection without calling any listener.
     */
    fun clearStickers() {
        currentSticker = null
        currentIndex = -1
        getMStickers().clear()
        invalidate()
    }
    /**
     * Rounds to the nearest pixel. For example, 34 dp at density 2.75 is 93.5 + 0.5, which
     * truncates to 94.
     */
    fun dpToPx(context: Context, dp: Float): Int {
        val density = context.getResources().getDisplayMetrics().density
        return (dp * density + 0.5f).toInt()
    }
    /**
     * Returns the first drawable sticker in list order, which is the lowest in the stack, as a
     * bitmap, or null if there is none.
     */
    fun getCurrentDrawable(): Bitmap? {
        for (sticker in this.getMStickers()) {
            if (sticker is DrawableSticker) {
                val drawable = sticker.getDrawable()
                return drawable.toBitmap()
            }
        }
        return null
    }

    fun getDrawableSticker(): StickerItem? {
        for (sticker in this.getMStickers()) {
            if (sticker is DrawableSticker) {
                return sticker
            }
        }
        return null
    }

    /**
     * Built from the selected sticker's corners only when no rect exists yet. After any draw it
     * returns the bounds drawBorder left. With no selection on first use it returns an empty Rect.
     */
    fun getSizeRect(): Rect {

        if (sizeRect == null) {
            sizeRect = Rect()
            currentSticker?.apply {
                sizeRect!!.left = points()[0].toInt()
                sizeRect!!.right = points()[2].toInt()
                sizeRect!!.top = points()[1].toInt()
                sizeRect!!.bottom = points()[5].toInt()
            }
        }
        return sizeRect!!

    }

    /**
     * Uses the explicit height when set, otherwise the measured height, and 0 before the view is
     * measured.
     */
    fun getStickerViewH(): Int {
        var i = this.mHeight
        if (i == -1) {
            i = if (this.measuredHeight > 0) this.measuredHeight else 0
        }
        return i
    }

    /**
     * Before measuring, and with no explicit width, this falls back to screenWidth, so stickers
     * added early still get a size.
     */
    fun getStickerViewW(): Int {
        var i = this.stickerViewWidth
        if (i == -1) {
            i = if (this.measuredWidth > 0) this.measuredWidth else this.screenWidth
        }
        return i
    }

    /**
     * Returns the live list, so changes to it change what is drawn and hit-tested.
     */
    fun getStickers(): ArrayList<StickerItem> {
        return this.getMStickers()
    }

    /**
     * Finds the first text sticker whose text is blank, selects it and swaps it to the top. Null
     * means no blank text sticker exists.
     */
    fun getTextSticker(): StickerItem? {
        for ((index, textSticker) in this.getMStickers().withIndex()) {
            if (textSticker is TextSticker) {
                if (textSticker.getText().isBlank()) {
                    // 选中空白文字贴图并移到最上层
                    this.currentSticker = textSticker
                    this.currentIndex = this.getMStickers().size - 1
                    java.util.Collections.swap(this.getMStickers(), index, this.getMStickers().size - 1)
                    invalidate()
                    return textSticker
                }
            }
        }
        return null
    }

    private fun drawActionButton(sticker: StickerItem, canvas: Canvas) {
        this.mBtnPaint.reset()
        this.mBtnPaint.isAntiAlias = true
        // The size check uses TouchGeometry.distance on corners 0 and 1, which is the sticker's
        // first edge.
        val isSmallSticker = TouchGeometry.distance(sticker.points()[0], sticker.points()[1], sticker.points()[2], sticker.points()[3]) <= this.hitRadius
        // The button sits on corner 4,5, the corner diagonal to corner 0. It is hidden while in
        // PRESS_ROTATE and drawn pressed during PRESS_SCALE.
        if (this.touchState != TouchState.PRESS_ROTATE) {
            actionButton?.draw(
                sticker.points()[4], sticker.points()[5], canvas, mBtnPaint,
                this.touchState == TouchState.PRESS_SCALE,
                isSmallSticker
            )
        }
    }

    /**
     * Stickers are painted in list order, so later entries cover earlier ones. The selected
     * sticker gets an outline and an action button after it is drawn.
     */
    private fun drawStickers(canvas: Canvas) {
        for ((index: Int, sticker: StickerItem) in getMStickers().withIndex()) {
            // Initialisation runs on the first draw, when the measured size is known. It sets a 34
            // dp minimum size and moves the sticker to the view's centre.
            if (!sticker.isInit()) {
                sticker.setMinSize(dpToPx(context, 34f))
                // 调整到中心
                sticker.matrix().postTranslate(
                    (this.measuredWidth - sticker.width()) / 2.toFloat(),
                    (getStickerViewH() - sticker.height()) / 2.toFloat()
                )

                sticker.updateMatrix()
                sticker.setInit(true)
            }

            if (sticker.isVisible()) {
                sticker.draw(canvas)
            }

            // The dashed border is drawn once, during the last iteration, after that sticker is
            // drawn.
            if (index == getMStickers().size - 1) {
                drawBorder(canvas)
            }

            if (currentSticker != null && sticker === currentSticker) {
                val points = currentSticker!!.points()
                var color: Int

                // Drawable stickers get a highlight-coloured outline. Other stickers get a grey
                // outline over a translucent fill traced through the four corners.
                if (currentSticker is DrawableSticker) {
                    color = this.selectedColor
                } else {
                    color = this.unselectedColor
                    path.reset()
                    path.moveTo(points[0], points[1])
                    path.lineTo(points[2], points[3])
                    path.lineTo(points[4], points[5])
                    path.lineTo(points[6], points[7])
                    path.close()
                    canvas.drawPath(path, mBgPaint)
                }

                mStickerPaint.color = color
                canvas.drawLine(points[0], points[1], points[2], points[3], this.mStickerPaint)
                canvas.drawLine(points[2], points[3], points[4], points[5], this.mStickerPaint)
                canvas.drawLine(points[4], points[5], points[6], points[7], this.mStickerPaint)
                canvas.drawLine(points[6], points[7], points[0], points[1], this.mStickerPaint)
                if (currentSticker is DrawableSticker) {
                    setColor(actionButton)
                } else {
                    setGrayColor(actionButton)
                }
                drawActionButton(sticker, canvas)
            }
        }
    }

    /**
     * Grows sizeRect to the smallest box holding every visible sticker corner, then draws it as a
     * dashed rectangle padded outward by linePadding.
     */
    private fun drawBorder(canvas: Canvas) {
        val stickers = this.getMStickers()
        if (stickers.size == 0) {
            return
        }
        if (sizeRect == null) {
            sizeRect = Rect()
        }
        for ((index, sticker) in stickers.withIndex()) {
            if (sticker.isVisible()) {
                // The rect is seeded from sticker 0's corners 0 and 2 for x and 1 and 5 for y.
                // Every corner then widens it: even indices are x, odd indices are y.
                if (index == 0) {
                    this.sizeRect!!.left = sticker.points()[0].toInt()
                    this.sizeRect!!.right = sticker.points()[2].toInt()
                    this.sizeRect!!.top = sticker.points()[1].toInt()
                    this.sizeRect!!.bottom = sticker.points()[5].toInt()
                }
                for ((pointIndex, fl) in sticker.points().withIndex()) {
                    if (pointIndex % 2 == 0) {
                        if (fl < this.sizeRect!!.left) {
                            this.sizeRect!!.left = fl.toInt()
                        }
                        if (fl > sizeRect!!.right) {
                            this.sizeRect!!.right = fl.toInt()
                        }
                    } else {
                        if (fl < this.sizeRect!!.top) {
                            this.sizeRect!!.top = fl.toInt()
                        }
                        if (fl > this.sizeRect!!.bottom) {
                            this.sizeRect!!.bottom = fl.toInt()
                        }
                    }
                }
            }
        }

        canvas.drawLine(this.sizeRect!!.left.toFloat() - this.linePadding, this.sizeRect!!.top.toFloat() - this.linePadding, this.sizeRect!!.right.toFloat() + this.linePadding, this.sizeRect!!.top.toFloat() - this.linePadding, this.mLinePaint)
        canvas.drawLine(this.sizeRect!!.right.toFloat() + this.linePadding, this.sizeRect!!.top.toFloat() - this.linePadding, this.sizeRect!!.right.toFloat() + this.linePadding, this.sizeRect!!.bottom.toFloat() + this.linePadding, this.mLinePaint)
        canvas.drawLine(this.sizeRect!!.right.toFloat() + this.linePadding, this.sizeRect!!.bottom.toFloat() + this.linePadding, this.sizeRect!!.left.toFloat() - this.linePadding, this.sizeRect!!.bottom.toFloat() + this.linePadding, this.mLinePaint)
        canvas.drawLine(this.sizeRect!!.left.toFloat() - this.linePadding, this.sizeRect!!.bottom.toFloat() + this.linePadding, this.sizeRect!!.left.toFloat() - this.linePadding, this.sizeRect!!.top.toFloat() - this.linePadding, this.mLinePaint)
    }

    /**
     * The length of a single straight segment, which equals the Euclidean distance between the two
     * points.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val path = Path()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        val pathMeasure = PathMeasure(path, false)
        return pathMeasure.length
    }
    /**
     * The attributes are not read; fixed defaults are set instead. initPaints reads outLineWidth
     * and outLineColor, so this has to run before it.
     */
    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        try {
            this.imageBeginScale = 0.5f
            this.maxStickerCount = 20
            this.minStickerSizeScale = 0.2f
            this.outLineWidth = dpToPx(context, 1.5f)
            this.outLineColor = ContextCompat.getColor(context, R.color.c1987ea)
        } finally {
        }
    }

    /**
     * The constructor without attributes skips initAttrs, so its outline paint gets zero width and
     * colour.
     */
    private fun initPaints(context: Context) {
        this.mStickerPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = this@MarkStickerView.outLineWidth.toFloat()
            color = this@MarkStickerView.outLineColor
        }

        this.mLinePaint = Paint().apply {
            isAntiAlias = true
            color = ContextCompat.getColor(context, R.color.cD6E0EF)
            style = Paint.Style.STROKE
            strokeWidth = dpToPx(context, 2f).toFloat()
            pathEffect = this@MarkStickerView.getEffects()
        }

        this.mBtnPaint = Paint().apply {
            isAntiAlias = true
        }

        this.textPaint = Paint().apply {
            isAntiAlias = true
            textSize = AppUtils.dp(10f).toFloat()
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.c9CAAC4)
        }

        this.mBgPaint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.main_black_20)
        }

        // ScaleHandle is the single action button, drawn on the selected sticker by
        // drawActionButton.
        this.actionButton = ScaleHandle(context, 2, StickerActionIndex.ACTION_SCALE)
    }

    fun isEmpty(): Boolean {
        return getMStickers().isEmpty()
    }


    /**
     * Hit box centred on corner 4,5. Its width is the handle's boundsWidth and its height is its
     * handleSize. Returns false when nothing is selected.
     */
    fun isInActionButton(x: Float, y: Float): Boolean {
        if (this.currentSticker != null) {
            val sticker: StickerItem = this.currentSticker!!
            val actionButton: ScaleHandle = this.actionButton!!
            val px = sticker.points()[4] - actionButton.boundsWidth.toFloat() / 2.0f
            val py = sticker.points()[5] - actionButton.handleSize.toFloat() / 2.0f
            val px1 = sticker.points()[4] + actionButton.boundsWidth.toFloat() / 2.0f
            val py1 = sticker.points()[5] + actionButton.handleSize.toFloat() / 2.0f
            getTempRectF().set(px, py, px1, py1)
            return getTempRectF().contains(x, y)
        }
        return false
    }

    /**
     * Tests from the top of the stack down against each sticker's path, clipped to the view
     * bounds, using whole-pixel coordinates. A hit is selected and swapped with the last entry
     * rather than moved. For example, [A, B, C] with A hit becomes [C, B, A].
     */
    fun findTouchedSticker(x: Float, y: Float): Boolean {
        val size = getMStickers().size
        val viewRegion =  Region(0 ,0 ,this.measuredWidth, this.measuredHeight)
        var stickerRegion =  Region()
        for (index in size - 1 downTo 0) {
            val sticker  = getMStickers()[index]
            stickerRegion.setEmpty()
            stickerRegion.setPath(sticker.path(), viewRegion)
            if (stickerRegion.contains(x.toInt(),y.toInt())) {
                this.currentSticker = sticker
                this.currentIndex = this.getMStickers().size - 1
                java.util.Collections.swap(this.getMStickers(), index, this.getMStickers().size - 1)
                clickListener?.onStickerSelected(sticker)
                return true
            }
        }
        return false
    }

    /**
     * The centre is the midpoint of the 0-4 diagonal. Each move rotates by the change in finger
     * angle around that centre.
     */
    private fun rotateSticker(x: Float, y: Float) {
        val sticker = this.currentSticker!!
        val px = (sticker.points()[0] + sticker.points()[4]) / 2.0f
        val py = (sticker.points()[1] + sticker.points()[5]) / 2.0f
        val ang = TouchGeometry.angleBetween(x, y, px, py)
        if (lastAngle != 0f) {
            sticker.matrix().postRotate(ang - this.lastAngle, px, py)
            sticker.updateMatrix()
        }
        this.lastAngle = ang
    }

    /**
     * Scale is the ratio of the current to the previous finger distance, so 200 to 220 px scales
     * by 1.1. Shrinking applies only while the centre-to-corner distance exceeds minSize. Both
     * scale and rotation pivot on the midpoint recorded at the second finger's down.
     */
    private fun scaleAndRotate(event: MotionEvent) {
        if (event.getPointerCount() < 2) {
            return
        }
        val sticker = this.currentSticker!!
        val pX = (sticker.points()[0] + sticker.points()[4]) / 2.0f
        val pY = (sticker.points()[1] + sticker.points()[5]) / 2.0f
        val centerToCorner = distance(pX, pY, sticker.points()[4], sticker.points()[5])
        val pinchDis = TouchGeometry.getPinchDistance(event)
        val pinchAngle = TouchGeometry.getPinchAngle(event)
        // A zero distance means the pinch baseline was reset by ACTION_POINTER_UP, so this event
        // only stores new baselines.
        if (lastPinchDistance != 0f) {
            val matrix = currentSticker!!.matrix()
            val scale = pinchDis / lastPinchDistance
            if (pinchDis - lastPinchDistance > 0) {
                // 计算新的缩放因子
                matrix.postScale(scale, scale, midPoint.x, midPoint.y)
            } else {
                if (centerToCorner > currentSticker!!.minSize()) {
                    matrix.postScale(scale, scale, midPoint.x, midPoint.y)
                }
            }
            val newRotation = pinchAngle - lastRotation
            matrix.postRotate(newRotation, midPoint.x, midPoint.y) // 绕中点旋转
            currentSticker!!.updateMatrix()
        }
        this.lastPinchDistance = pinchDis
        this.lastRotation = pinchAngle
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawStickers(canvas)
    }

    /**
     * Every branch reads pointer 0. lastPoint is updated at the end of every event, so the move
     * delta is measured from the previous event.
     */
    public override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.getX(0)
        val y = event.getY(0)
        val action = event.actionMasked
        when(action) {
            // 第一个手指触碰
             MotionEvent.ACTION_DOWN -> {
                 // The handle is tested before the stickers, so a press on the handle scales even
                 // when it overlaps another sticker.
                 if (this.isInActionButton(x, y)) {
                     touchState = TouchState.PRESS_SCALE
                } else if (this.findTouchedSticker(x, y)) {
                    pendingClick = true
                    touchState = TouchState.TOUCHING_INSIDE
                    if (System.currentTimeMillis() - lastClickTime < 300L) {
                        this.currentSticker?.let { clickListener?.onStickerDoubleClick(it) }
                    }
                    lastClickTime = System.currentTimeMillis()
                } else {
                    touchState = TouchState.TOUCHING_OUTSIDE
                }
            }
            // 最后一个手指离开
            MotionEvent.ACTION_UP -> {
                // An up on a sticker with pendingClick still set is a plain tap. It keeps the
                // selection and the TOUCHING_INSIDE state and reports no drag-end.
                if (touchState == TouchState.TOUCHING_INSIDE || touchState == TouchState.PRESS_SCALE || touchState == TouchState.PRESS_ROTATE ) {
                    this.lastAngle = 0.0f
                    if (touchState != TouchState.TOUCHING_INSIDE || !this.pendingClick) {
                        this.currentSticker?.apply {
                            clickListener?.onStickerDragEnd(this, touchState)
                        }
                        this.touchState = TouchState.TOUCHING_OUTSIDE
                        clickListener?.onTouchUp(event)
                        invalidate()
                    }
                } else if (this.touchState == TouchState.TOUCHING_OUTSIDE) {
                    // A tap outside every sticker clears the selection without calling any
                    // listener.
                    this.currentSticker = null
                    invalidate()
                }
            }
            // 第二个手指按下
            MotionEvent.ACTION_POINTER_DOWN -> {
                // 记录双指按下时的中点、距离和角度
                midPoint = calculateMidPoint(event)
                lastPinchDistance = TouchGeometry.getPinchDistance(event)
                lastRotation = TouchGeometry.getPinchAngle(event)
                // Each call may reselect and swap, so the sticker under the second finger ends up
                // selected. Both fingers must be on some sticker, not necessarily the same one, to
                // enter DOUBLE_TOUCH.
                if(findTouchedSticker(event.getX(0),event.getY(0)) && findTouchedSticker(event.getX(1),event.getY(1))){
                    touchState = TouchState.DOUBLE_TOUCH
                }
            }
            // 第二个手指松开
            MotionEvent.ACTION_POINTER_UP -> {
                // 重置缩放和旋转状态
                lastPinchDistance = 0f
                lastRotation = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // 手指移动
                val dx = x - this.getLastPoint().x
                val dy = y - this.getLastPoint().y
                //如果已经按下Action Button并且移动了，则清除快速点击检测
                if (touchState == TouchState.PRESS_ROTATE) {
                    pendingClick = false
                    rotateSticker(x, y)
                    invalidate()
                }
                // 点击Action Button时执行缩放操作
                if (touchState == TouchState.PRESS_SCALE) {
                    pendingClick = false
                    scaleSticker(x, y)
                    invalidate()
                }
                // 双指同时按在贴图上
                if (touchState == TouchState.DOUBLE_TOUCH) {
                    pendingClick = false
                    scaleAndRotate(event)
                    invalidate()
                }
                if (touchState == TouchState.TOUCHING_INSIDE) {
                    pendingClick = false
                    translateSticker(dx, dy)
                    invalidate()
                }

            }
        }
        this.getLastPoint().x = x
        this.getLastPoint().y = y
        // This is true while a sticker or its handle is being handled, or while a sticker is
        // selected, so a tap outside every sticker gets its up and clears the selection. Touches
        // outside with nothing selected are not consumed.
        return this.touchState != TouchState.TOUCHING_OUTSIDE || this.currentSticker != null
    }

    /**
     * Removes every text sticker with blank text and clears the selection.
     */
    fun removeBlankTextStickers() {
        this.currentIndex = -1
        this.getMStickers().removeAll { it is TextSticker && it.getText().isBlank() }
        this.currentSticker = null
        this.invalidate()
    }

    /**
     * The target size is the distance from corner 0 to the finger, raised to minSize and capped at
     * radius. radius is the diagonal of a square whose side is the room left to the right edge: a
     * side of 300 gives about 424.3. Changes of 10 px or less are ignored.
     */
    private fun scaleSticker(x: Float, y: Float) {
        var newWidth = distance(this.currentSticker!!.points()[0], this.currentSticker!!.points()[1], x, y)
        if (this.currentSticker!!.minSize() != 0.0f) {
            val minSize = this.currentSticker!!.minSize()
            if (newWidth < minSize) {
                newWidth = this.currentSticker!!.minSize()
            }
        }
        val w: Float = this.measuredWidth.toFloat() - this.currentSticker!!.points()[0] - this.edgeOffset
        this.radius = sqrt(w * w + w * w)
        if (this.radius != 0.0f && newWidth >= this.radius) {
            newWidth = this.radius
        }
        // The current size is the 0-4 diagonal. For example, an old value of 100 and a target of
        // 150 scales by 1.5 around corner 0.
        val oldWidth = distance(this.currentSticker!!.points()[4], this.currentSticker!!.points()[5], this.currentSticker!!.points()[0], this.currentSticker!!.points()[1])
        val diff = newWidth - oldWidth
        if (abs(diff) > 10.0f) {
            val scale = newWidth / oldWidth
            val matrix = this.currentSticker!!.matrix()
            val px = this.currentSticker!!.points()[0]
            val py = this.currentSticker!!.points()[1]
            matrix.postScale(scale, scale, px, py)
            this.currentSticker!!.updateMatrix()
        }
    }

    /**
     * Moves by the finger delta since the previous event. It does nothing when no sticker is
     * selected.
     */
    private fun translateSticker(transX: Float, transY: Float) {
        if (this.currentSticker != null) {
            val sticker = this.currentSticker!!
            val matrix = sticker.matrix()
            matrix.postTranslate(transX, transY)
            sticker.updateMatrix()
        }
    }

    fun setmClickListener(listener: StickerListener?) {
        this.clickListener = listener
    }

    /**
     * Only text stickers get new text. Any selected sticker is still redrawn and reported: an
     * empty string reports onTextEmpty, and anything else, even spaces, reports onStickerAdded.
     */
    fun updateTextSticker(size: Float, txt: String) {
        val sticker = currentSticker
        if (sticker != null) {
            if (sticker is TextSticker) {
                sticker.updateText(size, txt)
            }
            this.invalidate()
            if (txt.isEmpty()) {
                clickListener?.onTextEmpty(sticker)
            } else {
                clickListener?.onStickerAdded(sticker)
            }
        }
    }
    /**
     * Callbacks from this view. onStickerAdded is also called after a text update.
     */
    interface StickerListener {
        fun onStickerAdded(sticker: StickerItem)
        fun onStickerDragEnd(sticker: StickerItem, state: TouchState)
        fun onTouchUp(event: MotionEvent)
        fun onTextEmpty(sticker: StickerItem)
        fun onStickerSelected(sticker: StickerItem)
        fun onStickerDoubleClick(sticker: StickerItem)
    }
    /**
     * Gesture mode chosen at the down events. Move events act on it, and onTouchEvent's return
     * value depends on it.
     */
    enum class TouchState {
        TOUCHING_INSIDE,
        TOUCHING_OUTSIDE,
        PRESS_ROTATE,
        PRESS_SCALE,
        DOUBLE_TOUCH
    }
}
