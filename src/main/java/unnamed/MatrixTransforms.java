/*
 * Each method changes its argument in place, writing the mapped values back rounded to the nearest
 * whole pixel.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Maps boxes and points through a matrix in place, rounding to whole pixels.
 */
public final class MatrixTransforms {
    public static void transformRect(Rect rect, Matrix matrix) {
        RectF mapped = new RectF(rect);
        // mapRect replaces the box with the axis-aligned bounds of its mapped corners, so a
        // rotated box grows.
        matrix.mapRect(mapped);
        mapped.round(rect);
    }

    public static void transformPoints(Point[] points, Matrix matrix) {
        // Points are laid out as x0, y0, x1, y1, … because mapPoints maps pairs from one flat
        // array.
        float[] xy = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            xy[2 * i] = points[i].x;
            xy[2 * i + 1] = points[i].y;
        }
        matrix.mapPoints(xy);
        for (int i = 0; i < points.length; i++) {
            points[i].set(Math.round(xy[2 * i]), Math.round(xy[2 * i + 1]));
        }
    }
}
