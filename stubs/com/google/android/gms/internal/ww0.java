// Stand-in for Play Services code: the base of an ad loader builder.
package com.google.android.gms.internal;

import options.LoaderOptions;

public abstract class ww0 {
    public abstract void I7(String templateId, b31 listener, x21 clickListener);

    public abstract void L2(h11 listener);

    public abstract void M5(mx0 listener);

    public abstract void Q6(h31 listener);

    public abstract sw0 U4();

    public abstract void V5(LoaderOptions options);

    public abstract void X3(e31 delegate, zv0 clickListener);

    public abstract void X6(u21 listener);

    public abstract void a2(r21 listener);

    public abstract void s4(pw0 listener);
}
