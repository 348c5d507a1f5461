package ph.zennolix.calculatorvault.document;

class BannerAdListener extends com.google.android.gms.ads.d0.c_2 {
}
