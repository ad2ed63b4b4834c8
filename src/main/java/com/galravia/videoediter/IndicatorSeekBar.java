/*
 * Seek bar that paints its current progress number as text beside the thumb. On every draw it also
 * reports a computed indicator x position to a ProgressIndicatorListener. Its internal change
 * listener forwards only touch start and touch stop to that listener, which is set through the
 * ProgressIndicatorListener overload of setOnSeekBarChangeListener. The padding and both draw-time
 * formulas use sidePadding and thumbSize, each 30 dp.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class IndicatorSeekBar extends AppCompatSeekBar {
    public Paint labelPaint;

    public Rect textBounds = new Rect();
    public int sidePadding;
    public int thumbSize;
    public ProgressIndicatorListener indicatorListener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        sidePadding = dpToPx(30);
        thumbSize = dpToPx(30);
        initView();
    }

    public interface  ProgressIndicatorListener{
        void onStartTrackingTouch(SeekBar seekBar) ;
        void onIndicatorUpdate(SeekBar seekBar, int progress, float deltaX) ;
        void onStopTrackingTouch(SeekBar seekBar);
    }



    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void initView() {
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(Color.parseColor("#1987ea"));
        labelPaint.setTextSize(spToPx(16));
        // Half of sidePadding goes on each side, so the track is inset by sidePadding in total;
        // the offsets in onDraw assume this.
        setPadding(sidePadding / 2, 0, sidePadding / 2, 0);
        // Passing the framework listener type to setOnSeekBarChangeListener replaces this
        // forwarder, which drops the start and stop callbacks.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (indicatorListener!=null){
                    indicatorListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (indicatorListener!=null){
                    indicatorListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public final int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String progress = String.valueOf(getProgress());
        labelPaint.getTextBounds(progress, 0, progress.length(), textBounds);
        float progressRatio = (float) getProgress() / (float) getMax();
        // Example: width 600, sidePadding 90, progress 50 of 100 and text 40 wide give a ratio of
        // 0.5 and deltaX = -45 + (90-40)/2 = -20, so the text starts at x 280. The bracketed term
        // uses integer division.
        float deltaX = -(progressRatio * sidePadding) + (sidePadding - textBounds.width()) / 2;
        canvas.drawText(progress, progressRatio * getWidth() + deltaX, getHeight() / 2f + textBounds.height() / 2f, labelPaint);
        if (indicatorListener!=null){
            progressRatio = (float) getProgress() / (float) getMax();
            // Same example with thumbSize 90: 300 - (90-90)/2 - 45 = 255. The value is reported on
            // every redraw, not only when progress changes.
            float progressIndicatorX = progressRatio * getWidth() - ((thumbSize - sidePadding) / 2) - (progressRatio * sidePadding);
            indicatorListener.onIndicatorUpdate(this,getProgress(),progressIndicatorX);
        }


    }
    public void setOnSeekBarChangeListener(ProgressIndicatorListener l) {
        this.indicatorListener = l;
    }

}
