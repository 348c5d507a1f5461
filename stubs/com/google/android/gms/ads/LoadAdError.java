// Stand-in for Google Mobile Ads: the error every load of this stand-in ends with.
package com.google.android.gms.ads;

public class LoadAdError {
}
