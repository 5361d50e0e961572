/*
 * Implements ReconnectionService over an IBinder registered under the IReconnectionService
 * descriptor. Each method fills a Parcel obtained from F and passes it with a numeric code:
 * reconnect uses 1, onStartCommand 2, onBind 3 and onDestroy 4. The calls that return a value go
 * through t and read the result from the reply. The reply is then recycled before returning.
 */
package app.cast;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.ql0;
import com.google.android.gms.internal.sl0;

public final class ReconnectionServiceProxy extends ql0 implements ReconnectionService {
    ReconnectionServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.cast.framework.IReconnectionService");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Parcel data = F();
        sl0.c(data, intent);
        data.writeInt(flags);
        data.writeInt(startId);
        Parcel reply = t(2, data);
        // The int is read before recycle, because a recycled Parcel must not be read again.
        int result = reply.readInt();
        reply.recycle();
        return result;
    }

    @Override
    public final void reconnect() {
        E(1, F());
    }

    @Override
    public final void onDestroy() {
        E(4, F());
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Parcel data = F();
        sl0.c(data, intent);
        Parcel reply = t(3, data);
        // The binder is taken from the reply first, since the reply is recycled on the next line.
        IBinder binder = reply.readStrongBinder();
        reply.recycle();
        return binder;
    }
}
