/*
 * Picks a colour along a gradient bar. onDraw paints the bar from the colours array and a round
 * indicator at the stored position. Touches and setIndicatorPosition move that position, clamped
 * to the view, and each move asks getColor for the blended colour and hands it to the listener.
 * getColor splits the bar into equal segments between neighbouring colours, matching how the
 * gradient is drawn.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar showing a gradient through the given colours; touching or dragging along it picks the
 * colour under the indicator.
 */
public class ColorPickerView extends View {
    public enum Orientation { HORIZONTAL, VERTICAL }

    public interface OnColorPickerChangeListener {
        void onColorChanged(ColorPickerView picker, int color, int x, int y);

        void onStartTrackingTouch(ColorPickerView picker);

        void onStopTrackingTouch(ColorPickerView picker);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] colors = {0xFF000000, 0xFFFFFFFF};
    private Orientation orientation = Orientation.HORIZONTAL;
    private int indicatorColor = 0xFFFFFFFF;
    private int indicatorX, indicatorY;
    private OnColorPickerChangeListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    /** Moves the indicator and reports the colour under it. */
    public void setIndicatorPosition(int x, int y) {
        // Clamping to the view pins a drag past either end to the first or the last colour.
        indicatorX = Math.max(0, Math.min(x, getWidth()));
        indicatorY = Math.max(0, Math.min(y, getHeight()));
        invalidate();
        if (listener != null) listener.onColorChanged(this, getColor(), indicatorX, indicatorY);
    }

    /** The colour at the indicator, interpolated between the two nearest colours. */
    public int getColor() {
        float length = orientation == Orientation.HORIZONTAL ? getWidth() : getHeight();
        float pos = orientation == Orientation.HORIZONTAL ? indicatorX : indicatorY;
        // Example: with colours black and white, width 200 and indicatorX 50, f = 0.25, i = 0 and
        // t = 0.25. Each RGB channel becomes 0 + 255 × 0.25 = 63.75, rounded to 64, and alpha
        // stays 0xFF, giving 0xFF404040. The colours array needs at least two entries so that i +
        // 1 exists.
        float f = length <= 0 ? 0 : pos / length * (colors.length - 1);
        // At the far end f equals colors.length - 1. Capping i one below that keeps i + 1 in range
        // and gives t = 1, which is the last colour.
        int i = Math.min((int) f, colors.length - 2);
        float t = f - i;
        int a = colors[i], b = colors[i + 1];
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            color |= Math.round(ca + (cb - ca) * t) << shift;
        }
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        // Null positions spread the colours evenly, which is the same split getColor assumes.
        paint.setShader(new LinearGradient(0, 0, horizontal ? getWidth() : 0, horizontal ? 0 : getHeight(),
                colors, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        paint.setColor(indicatorColor);
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(horizontal ? indicatorX : getWidth() / 2f, horizontal ? getHeight() / 2f : indicatorY, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event moves the indicator, including the down and the up. Start is therefore
        // reported before the first colour and stop after the last. Returning true keeps the moves
        // and the up coming.
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) listener.onStartTrackingTouch(this);
        setIndicatorPosition((int) event.getX(), (int) event.getY());
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) listener.onStopTrackingTouch(this);
        return true;
    }
}
