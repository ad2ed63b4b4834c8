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
        // The preview offset in pixels is reused as MarginL for FFmpeg.
        clickListener.activity.imgUrl = "" + clickListener.layoutParams.leftMargin;
    }

    @Override
    public void onVerticalChanged(int value) {
        // The preview margin is value percent of the preview height.
        clickListener.layoutParams.bottomMargin = (int) (clickListener.activity.bottomSpace * value * 0.01);
        // A fifth of value percent of the video height, as a double string. For example, height
        // 1080 and value 50 give "108.0".
        clickListener.activity.subUrl = String.valueOf(
                Integer.parseInt(clickListener.activity.videoHeight) * value * 0.01 * 0.2
        );
        clickListener.activity.subStrokeTv.setLayoutParams(clickListener.layoutParams);
    }
}
