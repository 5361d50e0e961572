/*
 * Forwards SessionInterface calls over an IBinder registered under the ISession descriptor, using
 * one numeric code per method: getSessionHandle 1, isActive 5, isRouteMuted 9, setRouteVolume 12,
 * setRouteMuted 13 and setPlaybackState 15. Each setter writes one int into the Parcel from F and
 * passes it to E without reading a reply. Each getter passes its code to t and reads a boolean
 * through sl0.e or a strong binder from the reply. It then recycles the reply.
 */
package app.cast;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ql0;
import com.google.android.gms.internal.sl0;

import com.google.android.gms.dynamic.IObjectWrapper;

public final class SessionProxy extends ql0 implements SessionInterface {
    SessionProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.ISession");
    }

    @Override
    public final void setRouteVolume(int volume) {
        Parcel data = F();
        data.writeInt(volume);
        E(12, data);
    }

    @Override
    public final boolean isRouteMuted() {
        Parcel reply = t(9, F());
        // The boolean is read before recycle, because a recycled Parcel returns to the pool and
        // must not be read again.
        boolean result = sl0.e(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final void setRouteMuted(int muted) {
        Parcel data = F();
        // muted travels as an int, not a boolean, unlike the flags that sl0.d writes elsewhere.
        data.writeInt(muted);
        E(13, data);
    }

    @Override
    public final IObjectWrapper getSessionHandle() {
        Parcel reply = t(1, F());
        // The strong binder is wrapped before the reply is recycled on the next line.
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
        reply.recycle();
        return asInterface;
    }

    @Override
    public final void setPlaybackState(int state) {
        Parcel data = F();
        data.writeInt(state);
        E(15, data);
    }

    @Override
    public final boolean isActive() {
        Parcel reply = t(5, F());
        boolean result = sl0.e(reply);
        reply.recycle();
        return result;
    }
}
