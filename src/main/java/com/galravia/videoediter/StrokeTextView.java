package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Outlined text: a second plain TextView is drawn in stroke style under this view's fill. Text,
 * size, skew, background and layout must reach both views, or the outline drifts.
 */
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

    public void clearStroke() {
        this.strokeView.getPaint().setStrokeWidth(0.0f);
        invalidate();
    }

    /**
     * Only the three-argument constructor calls this. It does not invalidate, so callers must
     * redraw.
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

    public void applyItalic() {
        getPaint().setTextSkewX(-0.3f);
        this.strokeView.getPaint().setTextSkewX(-0.3f);
        invalidate();
    }

    public void onDraw(Canvas canvas) {
        // The outline is drawn first, so the fill paints over it.
        this.strokeView.draw(canvas);
        super.onDraw(canvas);
    }

    public void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        this.strokeView.layout(i, i2, i3, i4);
    }

    public void onMeasure(int i, int i2) {
        // Text is copied only at measure time, so the outline lags until the next layout pass.
        CharSequence text = this.strokeView.getText();
        if (text == null || !text.equals(getText())) {
            this.strokeView.setText(getText());
            postInvalidate();
        }
        super.onMeasure(i, i2);
        this.strokeView.measure(i, i2);
    }

    public void setBackground(String str) {
        setBackgroundColor(Color.parseColor(str));
        this.strokeView.setBackgroundColor(Color.parseColor(str));
    }

    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        this.strokeView.setLayoutParams(layoutParams);
    }

    public void setStokeSize(int i) {
        // Unit 2 is sp for both views.
        setTextSize(2, (float) i);
        this.strokeView.setTextSize(2, (float) i);
    }

    public void setStrokeColor(String str) {
        enableStroke();
        // parseColor throws on an unparseable string. Gravity is copied so the outline stays
        // aligned.
        this.strokeView.setTextColor(Color.parseColor(str));
        this.strokeView.setGravity(getGravity());
        invalidate();
    }

    public StrokeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.strokeView = new TextView(context, attributeSet);
    }

    public StrokeTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.strokeView = new TextView(context, attributeSet, i);
        enableStroke();
    }
}
