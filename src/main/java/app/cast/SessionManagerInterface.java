/*
 * Binder interface for fetching the current session and another session as IObjectWrapper handles,
 * and for setting two host flags.
 */
package app.cast;

import android.os.IInterface;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface SessionManagerInterface extends IInterface {
    IObjectWrapper getCurrentSession();

    IObjectWrapper getSession();

    void setHostState(boolean state, boolean enabled);
}
