// Stand-in for Play Services code: an ad response; A is the request info, B the loaded ad.
package com.google.android.gms.internal;

public class k6 {
    public final Object A;
    public final Object B;

    // Only the first two of the eight values are kept; the others are not read here.
    public k6(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        this.A = a;
        this.B = b;
    }
}
