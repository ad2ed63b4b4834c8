/*
 * Screen that shows the expiry time of the last purchase held by MoneyApplication, under a
 * transparent status bar with light styling, and has a back button that closes it.
 */
package com.galravia.videoediter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.WindowUtils;
import unnamed.AppUtils;

public class SubActivity extends BaseActivity {

    public AppCompatTextView timeView;

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_detail);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setLightStatusBar(this);
        // Sizes a spacer view to the status bar height so the content starts below the transparent
        // bar.
        findViewById(R.id.space).getLayoutParams().height = WindowUtils.getStatusBarHeight(this);
        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubActivity.this.finish();
            }
        });
        timeView = findViewById(R.id.timeTv);
        // With no recorded purchase, the time view keeps whatever text the layout gives it.
        if (MoneyApplication.getInstance().lastPurchase!=null) {
            long remaining = MoneyApplication.getInstance().lastPurchase.getExpiryTime();
            // Set once in onCreate, so the text does not update if the purchase changes while the
            // screen is open.
            timeView.setText(getResources().getString(R.string.game_sub_detail_time)+AppUtils.formatTime(remaining, AppUtils.DATE_PATTERN));
        }
    }

}
