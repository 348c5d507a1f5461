// Stand-in for Google Mobile Ads: the ad callbacks the app overrides. No ad is ever served, so a
// load ends in onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
