/*
 * Restores a view to full scale when an animation on it is cancelled, so an interrupted bounce
 * does not leave the icon scaled.
 */
package com.galravia.videoediter

import android.animation.Animator
import android.view.View

class ScaleResetListener(private val view: View) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
        view.scaleX = 1f
        view.scaleY = 1f
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
