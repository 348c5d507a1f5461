package ph.zennolix.calculatorvault.document;

class InterstitialAdListener extends com.google.android.gms.ads.d0.c_2 {
}
