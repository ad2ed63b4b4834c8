package com.galravia.videoediter;

import android.content.pm.ProviderInfo;

import com.liulishuo.okdownload.OkDownloadProvider;

/**
 * The host's part: Robolectric runs this in place of MoneyApplication (its Test-prefix rule). Android
 * creates the manifest's content providers before Application.onCreate; Robolectric creates none, so
 * okdownload's provider, which hands okdownload the context, is created here.
 */
public class TestMoneyApplication extends MoneyApplication {
    @Override
    public void onCreate() {
        ProviderInfo info = new ProviderInfo();
        info.authority = getPackageName() + ".com.liulishuo.okdownload";
        new OkDownloadProvider().attachInfo(this, info);
        super.onCreate();
    }
}
