/*
 * Draws a handle in one of two styles: a filled circle with a centred icon, or a rounded pill
 * holding an icon and a label read from R.string.action_scale. The constructor measures the label
 * and scales the icon once. draw picks the style and colour on each call, and drawBoxStyle lays
 * everything out relative to bounds centred on the given point. The paint passed in is reset
 * before each stage, while the class's own paint only measures text.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import androidx.core.content.ContextCompat

import com.galravia.videoediter.R
import com.galravia.videoediter.StickerActionIndex

class ScaleHandle(private val context: Context, private val type: Int, actionIndex: StickerActionIndex) {

    /**
     * Used both as the pill height and as the circle diameter, so the two styles share one
     * vertical extent.
     */
    val handleSize = AppUtils.dpToPx(22f).toFloat()

    private val cornerRadius = AppUtils.dpToPx(50f).toFloat()
    private val touchPadding = AppUtils.dpToPx(20f)
    private val iconSize = AppUtils.dpToPx(15f)
    private val textSize = AppUtils.dpToPx(11f).toFloat()
    private val textColor = ContextCompat.getColor(context, R.color.c666666)
    private val iconMargin = AppUtils.dpToPx(10f)
    private val textMargin = AppUtils.dpToPx(30f)
    private val edgeMargin = AppUtils.dpToPx(10f)
    private val strokeWidth = AppUtils.dpToPx(3.5f)
    private val whiteColor = ContextCompat.getColor(context, R.color.white)
    private val bounds = RectF()
    private val highlightColor = ContextCompat.getColor(context, R.color.cBAC4EA)

    /**
     * Starts as Color.WHITE, which drawBoxStyle treats as no outline.
     */
    private var strokeColor = Color.WHITE
    private val paint = Paint()
    private var icon: Bitmap? = null


    private var label = ""

    /**
     * label左边界到矩形左边界的距离
     */
    private var labelOffset = iconMargin

    /**
     * 左侧图片的边界，到矩形边界的距离
     */
    private var iconOffset = edgeMargin

    /**
     * Remembered from the last non-drag draw call; during a drag it decides the style instead of
     * the caller's flag.
     */
    private var selected = false


    private var labelWidth = 0f
    var boundsWidth = 0f
        private set


    init {
        paint.textSize = textSize
        label = context.getString(R.string.action_scale)
        // Measured at the same 11dp text size drawBoxStyle uses, so the centred label's left edge
        // lands at labelOffset.
        labelWidth = paint.measureText(label)
        // Pill width fits label, icon and padding; at density 1, a 40px label gives 40 + 15 + 20 =
        // 75px.
        boundsWidth = labelWidth + iconSize + touchPadding

        // Icon at 10dp, text at 30dp, after the 15dp icon and a 5dp gap.
        labelOffset = textMargin
        iconOffset = edgeMargin
        var bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_sticker_scale)

        // If decoding fails, icon stays null and both draw styles skip the bitmap.
        if (bitmap != null) {
            icon = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true)
        }
    }

    fun draw(x: Float, y: Float, canvas: Canvas, paint: Paint, dragMove: Boolean, selected: Boolean) {
        var color = whiteColor

        // Dragging uses the highlight colour and ignores the selected argument, keeping the style
        // chosen before the drag began.
        if (dragMove) {
            color = highlightColor
            if (this.selected && type == 2) {
                drawIconStyle(x, y, canvas, paint, color)
            } else {
                drawBoxStyle(x, y, canvas, paint, color)
            }
        } else {
            this.selected = selected
            // Only type 2 handles switch to the circle style when selected; every other type draws
            // the pill.
            if (selected && type == 2) {
                drawIconStyle(x, y, canvas, paint, color)
            } else {
                drawBoxStyle(x, y, canvas, paint, color)
            }
        }
    }

    fun drawIconStyle(x: Float, y: Float, canvas: Canvas, paint: Paint, color: Int) {
        paint.reset()
        paint.isAntiAlias = true
        paint.color = color
        canvas.drawCircle(x, y, handleSize / 2, paint)
        paint.reset()
        paint.isAntiAlias = true
        icon?.let {
            // Shifted by half iconSize so the bitmap's centre sits on (x, y).
            canvas.drawBitmap(it, x - iconSize/2f, y - iconSize/2f, paint)
        }
    }

    /**
     * Lays out a pill centred on (x, y), boundsWidth wide and handleSize tall, fills it, outlines
     * it when a stroke colour is set, then draws the label and icon at fixed offsets from its left
     * edge.
     */
    fun drawBoxStyle(x: Float, y: Float, canvas: Canvas, paint: Paint, color: Int) {
        // 边框风格背景,动态宽度
        // 1. draw background
        bounds[x - boundsWidth/2, y - handleSize/2, x + boundsWidth/2] = y + handleSize/2
        paint.reset()
        paint.isAntiAlias = true
        paint.color = color
        // Rounded rectangles are drawn only on API 21 and above; below that the pill has no
        // background or outline, though label and icon are still drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
        }

        // 画边框
        if (strokeColor != Color.WHITE) {
            // Reached only after setStrokeColor stored a non-white colour.
            paint.reset()
            paint.style = Paint.Style.STROKE
            paint.isAntiAlias = true
            paint.color = strokeColor
            if (Build.VERSION.SDK_INT >= 21) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
            }
        }

        // 文本以及图标
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.textSize = textSize
        paint.color = textColor
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        // Centres text vertically: with top -12 and bottom 3, baseline = centerY + 7.5 - 3 =
        // centerY + 4.5, so the glyph box spans centerY ± 7.5.
        val baseline = bounds.centerY() + (fm.bottom - fm.top) / 2 - fm.bottom

        // textAlign is CENTER, so x is the label midpoint and its left edge lands at labelOffset.
        canvas.drawText(label, bounds.left+labelOffset+labelWidth*0.5f, baseline, paint)

        // draw icon
        paint.reset()
        paint.isAntiAlias = true
        icon?.let {
            // A top offset of strokeWidth (3.5dp) centres the 15dp icon in the 22dp pill, since
            // (22 - 15) / 2 = 3.5.
            canvas.drawBitmap(it, bounds.left+iconOffset, bounds.top+strokeWidth, paint)
        }
    }

    // 仅仅修改边框的颜色,这样,某些不需要边框的地方,不调用此方法即可
    fun setStrokeColor(color: Int) {
        // Passing Color.WHITE turns the outline off again.
        strokeColor = color
    }
}
