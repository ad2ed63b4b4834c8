/*
 * Text view that paints a second TextView copy of its own text underneath itself, so the copy,
 * drawn in stroke style, shows as an outline around the normal glyphs. The overrides keep the copy
 * in step: onMeasure copies the current text into it and measures it with the same specs, onLayout
 * gives it the same bounds, setLayoutParams shares the params, and onDraw paints it before the
 * normal text. Size, skew and background changes go to both views, while stroke width and colour
 * go only to the copy.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrokeTextView extends AppCompatTextView {
    // Copy of the text drawn behind this view to render the outline.
    public TextView strokeView = null;

    public StrokeTextView(Context context) {
        super(context);
        this.strokeView = new TextView(context);
    }

    public void resetSkew() {
        getPaint().setTextSkewX(0.0f);
        this.strokeView.getPaint().setTextSkewX(0.0f);
        invalidate();
    }

    /**
     * Style stays STROKE; Android draws a stroke width of 0 as a one-pixel hairline.
     */
    public void clearStroke() {
        this.strokeView.getPaint().setStrokeWidth(0.0f);
        invalidate();
    }

    /**
     * Sets a 4 px stroke on the copy's paint only and does not invalidate, so the caller must
     * trigger the redraw (setStrokeColor does).
     */
    public void enableStroke() {
        TextPaint paint = this.strokeView.getPaint();
        paint.setStrokeWidth(4.0f);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void clearBackground() {
        setBackgroundColor(Color.TRANSPARENT);
        this.strokeView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * A negative skew slants glyphs to the right to fake italics; both paints get the same value
     * so the outline stays aligned with the fill.
     */
    public void applyItalic() {
        getPaint().setTextSkewX(-0.3f);
        this.strokeView.getPaint().setTextSkewX(-0.3f);
        invalidate();
    }

    public void onDraw(Canvas canvas) {
        // The copy is drawn first, so this view's own text covers the inner half of the stroke and
        // only the outer edge shows.
        this.strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Same bounds as this view, so the copy wraps and aligns its text the same way.
        this.strokeView.layout(left, top, right, bottom);
    }

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence text = this.strokeView.getText();
        // Copies the text only when it differs or the copy has none, so repeated measure passes do
        // not keep scheduling redraws; postInvalidate queues a redraw with the new outline.
        if (text == null || !text.equals(getText())) {
            this.strokeView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measured after super with the same specs so both views wrap text at the same width.
        this.strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, before either
     * view is changed.
     */
    public void setBackground(String color) {
        setBackgroundColor(Color.parseColor(color));
        this.strokeView.setBackgroundColor(Color.parseColor(color));
    }

    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        this.strokeView.setLayoutParams(layoutParams);
    }

    /**
     * Both views use sp units and the same value so outline and fill glyphs keep the same size.
     */
    public void setStokeSize(int size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        this.strokeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Gravity is copied only here, so a later setGravity on this view is not mirrored on the
     * outline until this method runs again.
     */
    public void setStrokeColor(String color) {
        enableStroke();
        this.strokeView.setTextColor(Color.parseColor(color));
        this.strokeView.setGravity(getGravity());
        invalidate();
    }

    public StrokeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.strokeView = new TextView(context, attributeSet);
    }

    public StrokeTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.strokeView = new TextView(context, attributeSet, defStyleAttr);
        enableStroke();
    }
}
