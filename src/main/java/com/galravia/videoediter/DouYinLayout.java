/*
 * Stacks a red and a blue circle at the centre and loops them: spreadCircles slides them apart,
 * and the end of the spread swaps their colours and starts gatherCircles. The end of the gather
 * swaps the colours back and spreads again. Both animator sets are built lazily on first use, and
 * their end listeners chain into each other while repeating is true. stopAnimation clears
 * repeating and cancels both sets.
 */
package com.galravia.videoediter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DouYinLayout extends RelativeLayout {
    public CircleView firstCircle;
    public CircleView secondCircle;
    public AnimatorSet spreadAnimator;
    public AnimatorSet gatherAnimator;
    /**
     * Distance in pixels that each circle travels sideways. It is read only when an animator set
     * is first built, so changes made after the sets exist have no effect.
     */
    public float offset = 30.0f;

    /**
     * Both end listeners check this to decide whether the loop continues.
     */
    public boolean repeating = true;
    public DouYinLayout(Context context) {
        this(context,null);
    }

    /**
     * Only this constructor calls initCircles, so the one-argument path and XML inflation both end
     * up with circles.
     */
    public DouYinLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
        initCircles();
    }

    public DouYinLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /**
     * Both circles share one centred layout, so they overlap exactly at rest. The blue one is
     * added second, so it draws on top.
     */
    public final void initCircles(){

        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        firstCircle=new CircleView(getContext());
        secondCircle=new CircleView(getContext());
        addView(firstCircle,layoutParams);
        addView(secondCircle,layoutParams);
        firstCircle.setColor(Color.RED);
        secondCircle.setColor(Color.BLUE);

    }
    /**
     * Builds the spread set once: the first circle moves from 0 to -offset and the second from 0
     * to +offset over 300 ms. For example, with offset 30 they end 60 px apart.
     */
    public final void prepareSpread(){
        if (spreadAnimator==null){
           ObjectAnimator animator1=ObjectAnimator.ofFloat(firstCircle,"translationX",0f,-offset);
            ObjectAnimator animator2=ObjectAnimator.ofFloat(secondCircle,"translationX",0f,offset);
            spreadAnimator = new AnimatorSet();
            spreadAnimator.playTogether(animator1,animator2);
            spreadAnimator.setDuration(300);
            spreadAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    firstCircle.setColor(Color.BLUE);
                    secondCircle.setColor(Color.RED);
                    if (repeating)gatherCircles();
                }
            });
        }
    }
    /**
     * Mirror of prepareSpread: it animates each circle from its spread position back to 0 over 300
     * ms.
     */
    public final void prepareGather(){
        if (gatherAnimator==null){
            ObjectAnimator animator1=ObjectAnimator.ofFloat(firstCircle,"translationX",-offset,0f);
            ObjectAnimator animator2=ObjectAnimator.ofFloat(secondCircle,"translationX",offset,0f);
            gatherAnimator=new AnimatorSet();
            gatherAnimator.playTogether(animator1,animator2);
            gatherAnimator.setDuration(300);

            gatherAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    firstCircle.setColor(Color.RED);
                    secondCircle.setColor(Color.BLUE);
                    if (repeating)spreadCircles();
                }
            });
        }
    }
    /**
     * Sets repeating again so that a loop halted by stopAnimation can resume. gatherCircles does
     * not do this.
     */
    public void spreadCircles(){
        repeating=true;
        prepareSpread();
        spreadAnimator.start();
    }
    /**
     * The next spreadCircles sets repeating back to true and starts the loop again.
     */
    public void stopAnimation(){
        // cleared first: cancel() fires onAnimationEnd, which would otherwise restart the loop
        repeating=false;
        if (spreadAnimator!=null) spreadAnimator.cancel();
        if (gatherAnimator!=null) gatherAnimator.cancel();
    }

    public final void gatherCircles(){
        prepareGather();
        gatherAnimator.start();
    }

}
