package com.galravia.videoediter;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part: Robolectric runs this in place of MoneyApplication (its Test-prefix rule). The
 * device's storage has free space (Robolectric's file system reports none), which okdownload checks
 * before it writes a download.
 */
public class TestMoneyApplication extends MoneyApplication {
    @Override
    public void onCreate() {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        super.onCreate();
    }
}
