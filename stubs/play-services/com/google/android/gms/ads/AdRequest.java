package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request: carries nothing, since no ad service is called.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
