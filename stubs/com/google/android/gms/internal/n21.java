// Stand-in for Play Services code: a custom template ad, which reports its template id.
package com.google.android.gms.internal;

import android.os.RemoteException;

public interface n21 {
    String M() throws RemoteException;
}
