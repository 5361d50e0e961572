/*
 * Declares the session binder interface, plus a stub whose asInterface turns an IBinder into a
 * SessionInterface. A null binder gives null. A same-process object that implements the interface
 * is returned unchanged. Any other binder is wrapped in a SessionProxy, which forwards each call
 * over that binder.
 */
package app.cast;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.rl0;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SessionInterface extends IInterface {
    abstract class SessionStub extends rl0 implements SessionInterface {

        ////////////////////// Static Factory //////////////////////

        public static SessionInterface asInterface(IBinder binder) {
            // A null binder short-circuits here, so SessionProxy is never built around null.
            if (binder == null) return null;
            IInterface localInterface =
                    binder.queryLocalInterface("com.google.android.gms.cast.framework.ISession");
            // queryLocalInterface gives a non-null result only for a binder in this process that
            // was attached with the ISession descriptor. instanceof also rejects null.
            if (localInterface instanceof SessionInterface) {
                return (SessionInterface) localInterface;
            }
            // if not a local binder, then create a SessionProxy backed by a remote binder
            return new SessionProxy(binder);
        }
    }

    ////////////////////// SessionInterface Methods //////////////////////

    void setRouteVolume(int volume);

    boolean isRouteMuted();

    void setRouteMuted(int muted);

    IObjectWrapper getSessionHandle();

    void setPlaybackState(int state);

    boolean isActive();
}
