package com.galravia.videoediter;

import unnamed.PositionDialog;

/**
 * Maps position slider values to margins for both the preview and the FFmpeg margins.
 */
public class PositionChangeListener implements PositionDialog.Callback {

    public final PositionClickListener clickListener;

    public PositionChangeListener(PositionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onHorizontalChanged(int value) {
        // 50 gives no offset. The distance from 50 is a percentage of half the preview width, so
        // with halfWidth 540, 75 gives 135 and 20 gives -162.
        if (value >= 50) {
            clickListener.layoutParams.leftMargin = (int) ((value - 50) * clickListener.activity.halfWidth * 0.01);
        } else {
            clickListener.layoutParams.leftMargin = -(int) ((50 - value) * clickListener.activity.halfWidth * 0.01);
        }
        clickListener.activity.subStrokeTv.setLayoutParams(clickListener.layoutParams);
        // MarginL for FFmpeg in libass script units (384 for the video's width); it moves the
        // centred line by half its value, so 75 gives 192 (a quarter width) and 20 gives -230.
        clickListener.activity.marginL = "" + (int) ((value - 50) * 7.68);
    }

    @Override
    public void onVerticalChanged(int value) {
        // The preview margin is value percent of the preview height.
        clickListener.layoutParams.bottomMargin = (int) (clickListener.activity.bottomSpace * value * 0.01);
        // MarginV in libass script units (288 for the video's height): value percent of it, as
        // in the preview. For example, value 50 gives "144".
        clickListener.activity.marginV = String.valueOf(
                (int) (value * 2.88)
        );
        clickListener.activity.subStrokeTv.setLayoutParams(clickListener.layoutParams);
    }
}
