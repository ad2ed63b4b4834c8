/*
 * Handles taps on the position button. It creates the activity's shared PositionDialog once and
 * reopens it on every tap with a new PositionChangeListener. That listener edits the subtitle
 * view's LayoutParams in place, so a position set earlier is kept between openings.
 */
package com.galravia.videoediter;

import android.view.View;
import android.widget.FrameLayout;

import unnamed.PositionDialog;

public class PositionClickListener implements View.OnClickListener {

    public final TransPlayActivity activity;
    public final FrameLayout.LayoutParams layoutParams;

    public PositionClickListener(TransPlayActivity activity, FrameLayout.LayoutParams layoutParams) {
        this.activity = activity;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onClick(View v) {
        if (activity.positionDialog == null) {
            activity.positionDialog = new PositionDialog(activity);
        }
        activity.positionDialog.showPositionDialog(new PositionChangeListener(this));
    }
}
