// Stand-in for the AdMob SDK (com.google.android.gms.ads), an ad service that is not rebuilt here:
// the one banner size that the app asks for.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
