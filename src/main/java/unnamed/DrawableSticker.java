package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/** An image sticker; an image wider than the view is scaled down to the view's width. */
public class DrawableSticker extends StickerItem {
    private final Drawable drawable;
    private String tabId;

    public DrawableSticker(Drawable drawable, int viewWidth, int width, int height) {
        super(Math.min(width, viewWidth), width > viewWidth ? height * viewWidth / width : height);
        this.drawable = drawable;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
    }
}
