/*
 * Shows the welcome layout with light status bar text, then after one second opens
 * MoneyMainActivity and finishes. Because of that finish call, Back from the main screen does not
 * return here. The delay runs through a Handler so onDestroy can cancel it.
 */
package com.galravia.videoediter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import unnamed.WindowUtils;

public class WelcomeActivity extends BaseActivity {
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        WindowUtils.setTransparentStatusBar(this);
        WindowUtils.setStatusBarLightText(this);
        // Bound to the main looper, so the delayed runnable runs on the UI thread, where the
        // activity is started and finished.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(WelcomeActivity.this, MoneyMainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving within the second (Back) cancels the pending switch to the main screen.
        handler.removeCallbacksAndMessages(null);
    }
}
