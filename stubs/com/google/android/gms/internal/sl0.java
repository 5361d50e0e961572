// Stand-in for Play Services code: parcel helpers for binder calls.
package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

public final class sl0 {
    private sl0() {
    }

    /** Writes 1 and the value, or 0 for null. */
    public static void c(Parcel p, Parcelable value) {
        if (value == null) {
            p.writeInt(0);
        } else {
            p.writeInt(1);
            value.writeToParcel(p, 0);
        }
    }

    public static void d(Parcel p, boolean value) {
        p.writeInt(value ? 1 : 0);
    }

    public static boolean e(Parcel p) {
        return p.readInt() != 0;
    }
}
