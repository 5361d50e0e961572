// Stand-in for Play Services code: an ad view's delegate, holding its listener, size and ad unit id.
package com.google.android.gms.internal;

import advertising.AdDimensions;
import advertising.AdEventListener;

public class by0 {
    private AdEventListener listener;
    private AdDimensions adSize;
    private String adUnitId;

    public AdEventListener b() {
        return listener;
    }

    public AdDimensions c() {
        return adSize;
    }

    public String e() {
        return adUnitId;
    }

    public void m(AdEventListener listener) {
        this.listener = listener;
    }

    public void n(AdDimensions adSize) {
        this.adSize = adSize;
    }

    public void o(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
