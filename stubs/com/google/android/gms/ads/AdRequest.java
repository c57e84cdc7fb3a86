/*
 * Stand-in for the ads SDK's AdRequest (play-services-ads is not served): a request carries
 * nothing here; GameBridge.configureAdRequest takes its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            // Gives an empty request, whereas the SDK's request carries what was set on its
            // Builder.
            return new AdRequest();
        }
    }
}
