package unnamed

import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Utility object for touch gesture geometry calculations
 */
object TouchGeometry {
    /**
     * Calculate distance between two points (Pythagoras theorem)
     */
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        // Squares in Double, so precision is only lost at the final Float conversion.
        val dx = (x1 - x2).toDouble()
        val dy = (y1 - y2).toDouble()
        return sqrt(dx * dx + dy * dy).toFloat()
    }

    /**
     * Calculate distance between two touch points in a MotionEvent
     */
    fun getPinchDistance(event: MotionEvent?): Float =
        if (event != null && event.pointerCount >= 2) {
            distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
        } else 0f

    /**
     * Calculate angle between two points (in degrees)
     */
    fun angleBetween(x1: Float, y1: Float, x2: Float, y2: Float): Float =
        Math.toDegrees(atan2((y1 - y2).toDouble(), (x1 - x2).toDouble())).toFloat()

    /**
     * Calculate angle between two touch points in a MotionEvent
     */
    fun getPinchAngle(event: MotionEvent?): Float =
        if (event != null && event.pointerCount >= 2) {
            angleBetween(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
        } else 0f
}
