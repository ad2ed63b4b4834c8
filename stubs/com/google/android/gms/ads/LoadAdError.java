// Stand-in for Google Mobile Ads' LoadAdError (no ad network here); the stand-in ads always load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
