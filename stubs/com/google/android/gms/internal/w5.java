// Stand-in for Play Services code: the handler told about a click or touch on an ad view.
package com.google.android.gms.internal;

public interface w5 {
    void b();
}
