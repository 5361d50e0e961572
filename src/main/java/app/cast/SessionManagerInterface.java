package app.cast;

import android.os.IInterface;

import dynamic.SessionHandle;

/**
 * Binder-facing view of the session manager.
 */
public interface SessionManagerInterface extends IInterface {
    SessionHandle getCurrentSession();

    SessionHandle getSession();

    void setHostState(boolean state, boolean enabled);
}
