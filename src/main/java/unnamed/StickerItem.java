package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;

/**
 * A sticker of MarkStickerView: a width x height box placed by its matrix. points() are the box's
 * corners as the matrix maps them (TL, TR, BR, BL), path() their outline; both follow updateMatrix().
 */
public abstract class StickerItem {
    private final Matrix matrix = new Matrix();
    private final float[] points = new float[8];
    private final Path path = new Path();
    protected final int width;
    protected final int height;
    private float minSize;
    private boolean init;

    protected StickerItem(int width, int height) {
        this.width = width;
        this.height = height;
        updateMatrix();
    }

    public Matrix matrix() {
        return matrix;
    }

    public void updateMatrix() {
        matrix.mapPoints(points, new float[]{0, 0, width, 0, width, height, 0, height});
        path.reset();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(points[i], points[i + 1]);
        }
        path.close();
    }

    /** Marks the sticker as placed, so the view no longer centres it on its first draw. */
    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }

    public float[] points() {
        return points;
    }

    public Path path() {
        return path;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** The smallest size the sticker may be scaled down to, in pixels. */
    public void setMinSize(int size) {
        minSize = size;
    }

    public float minSize() {
        return minSize;
    }

    public boolean isVisible() {
        return true;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        drawContent(canvas);
        canvas.restore();
    }

    /** Draws the sticker into its own box, (0, 0) to (width, height). */
    protected abstract void drawContent(Canvas canvas);
}
