package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text sticker, empty until text is set. It draws in the template view's colour, typeface and
 * size, centred in its box; text wider than the box is drawn smaller to fit.
 */
public class TextSticker extends StickerItem {
    private final TextPaint paint;
    private float textSize;
    private String text = "";

    public TextSticker(AppCompatTextView template, int width, int height) {
        super(width, height);
        paint = new TextPaint(template.getPaint());
        paint.setColor(template.getCurrentTextColor());
        paint.setTextAlign(Paint.Align.CENTER);
        textSize = template.getTextSize();
    }

    public String getText() {
        return text;
    }

    public void updateText(float sizePx, String text) {
        this.textSize = sizePx;
        this.text = text;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        paint.setTextSize(textSize);
        float textWidth = paint.measureText(text);
        if (textWidth > width) {
            paint.setTextSize(textSize * width / textWidth);
        }
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, width / 2f, height / 2f - (fm.ascent + fm.descent) / 2, paint);
    }
}
