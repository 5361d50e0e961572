// Stand-in for Play Services code: the listener for a loaded custom template ad.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface b31 {
    void P3(n21 ad) throws RemoteException;
}
