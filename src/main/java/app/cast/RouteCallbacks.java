/*
 * Binder interface for querying a route's session state and id, and for creating a session
 * returned as an IObjectWrapper.
 */
package app.cast;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface RouteCallbacks extends IInterface {

    boolean isSessionActive();

    int getState();

    String getRouteId();

    IObjectWrapper createSession(String sessionId);
}
