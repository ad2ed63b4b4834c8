/*
 * Draws a solid dot. onMeasure asks for a 12 dp square, onDraw fills the largest circle the final
 * bounds can hold, and setColor recolours the one shared paint and requests a redraw.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import unnamed.AppUtils;

/**
 * A filled circle, 12 dp across, in the colour given to setColor (DouYinLayout's two dots).
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        super(context);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AppUtils.dpToPx(12f);
        // resolveSize keeps 12 dp when the parent leaves the size open, and yields to an exact
        // limit or to a smaller at-most limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
