/*
 * Forwards SessionManagerInterface calls over an IBinder registered under the ISessionManager
 * descriptor: getCurrentSession uses code 7, getSession code 1 and setHostState code 6. Both
 * getters go through t. They read a strong binder from the reply, wrap it with
 * IObjectWrapper.Stub.asInterface, and recycle the reply before returning. setHostState goes
 * through E and reads no reply.
 */
package app.cast;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ql0;
import com.google.android.gms.internal.sl0;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class SessionManagerProxy extends ql0 implements SessionManagerInterface {
    SessionManagerProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.ISessionManager");
    }

    @Override
    public final IObjectWrapper getCurrentSession() {
        Parcel reply = t(7, F());
        // The binder is wrapped before recycle, because the reply must not be read once it is
        // recycled.
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return asInterface;
    }

    @Override
    public final IObjectWrapper getSession() {
        Parcel reply = t(1, F());
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return asInterface;
    }

    @Override
    public final void setHostState(boolean state, boolean enabled) {
        Parcel data = F();
        // the first flag is always sent as true
        sl0.d(data, true);
        // Only enabled is taken from the caller; it is written after the fixed first flag.
        sl0.d(data, enabled);
        E(6, data);
    }
}
