// Stand-in for Play services ads' AdRequest: the request options are accepted and unused (no ad service here).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public Builder setIsDesignedForFamilies(boolean designedForFamilies) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
