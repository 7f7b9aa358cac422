// Stand-in for the AdMob SDK (com.google.android.gms.ads), an ad service that is not rebuilt here:
// a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The id is ignored; the SDK would serve test ads to it.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
