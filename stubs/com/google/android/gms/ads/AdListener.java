// Stand-in for the AdMob SDK (com.google.android.gms.ads), an ad service that is not rebuilt here:
// the callbacks that AdMobManager overrides.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
