/*
 * Interstitial ad load callback that keeps its base-class behaviour unchanged.
 */
package ph.zennolix.calculatorvault.document;

class InterstitialAdListener extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback {
}
