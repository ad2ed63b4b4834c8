// Stand-in for Google Mobile Ads' InitializationStatus (no ad network here); the app reads nothing
// from it.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
