// Stand-in for Google Mobile Ads: serves no ad. Every load fails on the main thread with
// "no fill", as the real SDK reports when it has nothing to show.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class Ads {
    private Ads() {
    }

    public static void failLater(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(new LoadAdError());
            }
        });
    }
}
