package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener, which no registry here serves; with no ad network
 * no ad is ever shown, so nothing calls it.
 */
public class AdListener {

    public void onAdClosed() {
    }
}
