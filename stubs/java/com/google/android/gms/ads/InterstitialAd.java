// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry serves. It shows
// nothing; the app only constructs it.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }
}
