package app.cast;

import android.os.IInterface;

import dynamic.SessionHandle;

/**
 * Binder interface for route state and session creation.
 */
public interface RouteCallbacks extends IInterface {

    boolean isSessionActive();

    int getState();

    String getRouteId();

    SessionHandle createSession(String str);
}
