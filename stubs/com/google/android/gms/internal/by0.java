// Stand-in for Play Services code: an ad view's delegate, holding its listener, size and ad unit id.
package com.google.android.gms.internal;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdListener;

public class by0 {
    private AdListener listener;
    private AdSize adSize;
    private String adUnitId;

    public AdListener b() {
        return listener;
    }

    public AdSize c() {
        return adSize;
    }

    public String e() {
        return adUnitId;
    }

    public void m(AdListener listener) {
        this.listener = listener;
    }

    public void n(AdSize adSize) {
        this.adSize = adSize;
    }

    public void o(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
