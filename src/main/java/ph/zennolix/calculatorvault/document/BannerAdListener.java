/*
 * Interstitial ad load callback that adds nothing to its base class.
 */
package ph.zennolix.calculatorvault.document;

class BannerAdListener extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback {
}
