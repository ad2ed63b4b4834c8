/*
 * Draws a scrolling time scale whose current value sits under a fixed centre mark. A press saves
 * the finger position and the value, and pauses a playing player. Each move turns the finger's
 * travel into a clamped, snapped value, then redraws and reports it. onDraw places every tick
 * relative to that value, so the scale slides under the centre as the value changes.
 */
package com.galravia.videoediter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.AppUtils;
import unnamed.TimeFormatter;

/**
 * The editor's time ruler: a tick every perValue seconds, a long labelled one every perCount ticks,
 * the current value under the centre line. Dragging pauses the player (telling the host through
 * its PlayStatusCallback) and reports the value under the centre, in seconds.
 */
public class RuleView extends View {
    public interface OnValueChangedListener {
        void onValueChanged(float nowResult, float secondResult);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is the space between ticks. One tick is perValue seconds, so a drag of tickSpace pixels
     * changes the value by perValue.
     */
    private final float tickSpace = AppUtils.dpToPx(10);
    private float minValue, maxValue, value, perValue = 1;
    private int perCount = 5;
    private float downX, downValue;
    private MediaPlayer player;
    private TransPlayActivity.PlayStatusCallback playStatusCallback;
    private OnValueChangedListener listener;

    public RuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(AppUtils.dpToPx(10));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void initValues(int minValue, int maxValue, int value, float perValue, int perCount) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.perValue = perValue;
        this.perCount = perCount;
        invalidate();
    }

    /**
     * Unlike a drag, this redraws without calling the listener.
     */
    public void setCurrentValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void setUpPlayStatusCallBack(TransPlayActivity.PlayStatusCallback callback) {
        this.playStatusCallback = callback;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downValue = value;
            if (player != null && player.isPlaying()) {
                player.pause();
                if (playStatusCallback != null) playStatusCallback.onPlayStatus();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Dragging left raises the value. Example: with tickSpace 30 px, perValue 0.5 and
            // downValue 10, a finger moved from x 100 to 40 gives 10 - (-60 / 30 × 0.5) = 11.
            float raw = downValue - (event.getX() - downX) / tickSpace * perValue;
            raw = Math.max(minValue, Math.min(maxValue, raw));
            // This snaps to a multiple of perValue counted from zero, not from minValue: with
            // perValue 0.5, raw 11.3 becomes 11.5. The listener gets both the snapped and the
            // unsnapped value.
            value = Math.round(raw / perValue) * perValue;
            invalidate();
            if (listener != null) listener.onValueChanged(value, raw);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        int h = getHeight();
        paint.setColor(getResources().getColor(R.color.c666666, null));
        int ticks = Math.round((maxValue - minValue) / perValue);
        for (int i = 0; i <= ticks; i++) {
            // Tick i stands for minValue + i × perValue and sits that many ticks from the centre.
            // With minValue 0, perValue 1 and value 7, tick 5 lands two tick spaces left of
            // centre.
            float x = centre + ((minValue + i * perValue) - value) / perValue * tickSpace;
            if (x < 0 || x > getWidth()) continue;
            // Long ticks count from minValue, one every perCount ticks.
            boolean longTick = i % perCount == 0;
            canvas.drawLine(x, 0, x, longTick ? h / 2f : h / 4f, paint);
            if (longTick) {
                canvas.drawText(TimeFormatter.formatLabel(Math.round((minValue + i * perValue) * 1000)), x, h - paint.descent(), paint);
            }
        }
        paint.setColor(getResources().getColor(R.color.bg_blue, null));
        // The centre mark is drawn last so it lies over the ticks.
        canvas.drawRect(centre - 2, 0, centre + 2, h, paint);
    }
}
