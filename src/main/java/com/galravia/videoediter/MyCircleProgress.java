/*
 * Draws a circular progress ring: a gray full circle with a blue arc over it whose sweep is
 * proportional to progress out of max. Both shapes use the measured width for the x and y axes, so
 * the ring is centered as if the view were square, with side equal to its width. The paint, arc
 * rectangle and bounds are allocated once in the constructor and reused on every draw.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MyCircleProgress extends View {
    public Paint paint;

    public int progress = 1;
    public int max = 100;

    public float strokeWidth = 30;

    public float viewSize;

    public RectF arcRect;

    public MyCircleProgress(Context context) {
        this(context, null);
    }

    public MyCircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
        arcRect = new RectF();
        bounds = new Rect();
    }

    public Rect bounds;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width is kept; onDraw uses it as the diameter for both axes.
        viewSize = getMeasuredWidth();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        paint.setColor(Color.GRAY);
        // The stroke is centered on the path, so with width 300 and strokeWidth 30 the circle has
        // center 150 and radius 120, and the ring covers radii 105 to 135.
        canvas.drawCircle(viewSize / 2, viewSize / 2, viewSize / 2 - strokeWidth, paint);//画空白环形


        paint.setColor(getResources().getColor(R.color.bg_blue));
        // Insetting the rectangle by strokeWidth on every side gives the same 120 radius, so the
        // arc lies exactly on the gray circle.
        arcRect.set(strokeWidth, strokeWidth, viewSize - strokeWidth, viewSize - strokeWidth);
        // Starts at 90 degrees, the bottom of the circle in canvas coordinates, and sweeps
        // clockwise. The sweep uses integer arithmetic: progress 25 of 100 gives 90 degrees, and
        // the default 1 of 100 gives 360/100 truncated to 3.
        canvas.drawArc(arcRect, 90, 360 * progress / max, false, paint);//画进度百分比

    }
}
