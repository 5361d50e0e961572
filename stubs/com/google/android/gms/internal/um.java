// Stand-in for Play Services code: the base of a parcelable written in the SafeParcel layout.
package com.google.android.gms.internal;

import android.os.Parcelable;

public abstract class um implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
