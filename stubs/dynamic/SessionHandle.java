// Stand-in for Play Services code: the object wrapper passed over binder calls.
package dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface SessionHandle extends IInterface {

    abstract class SessionHandleStub extends Binder implements SessionHandle {
        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        public SessionHandleStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** A local handle is returned as it is; a remote binder is wrapped. */
        public static SessionHandle asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SessionHandle) {
                return (SessionHandle) local;
            }
            return () -> binder;
        }
    }
}
