// Stand-in for Play Billing's Purchase (no store here). Nothing creates one, so the app stays
// unpaid; only the member the app reads exists.
package com.android.billingclient.api;

public class Purchase {
    /** When the subscription runs out, in epoch milliseconds; never reached here. */
    public long getExpiryTime() {
        return 0;
    }
}
