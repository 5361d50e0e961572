// Stand-in for Play Services code: the base of a binder stub.
package com.google.android.gms.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class rl0 extends Binder implements IInterface {
    @Override
    public IBinder asBinder() {
        return this;
    }
}
