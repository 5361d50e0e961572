// Stand-in for Play Services code: the listener for a loaded content ad.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface u21 {
    void b3(l01 ad) throws RemoteException;
}
