package app.cast;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the service that reconnects to a cast session.
 */
public interface ReconnectionService extends IInterface {
    /**
     * These match the android.app.Service method signatures, so a Service subclass can implement
     * them directly.
     */
    int onStartCommand(Intent intent, int flags, int startId);

    void reconnect();

    void onDestroy();

    IBinder onBind(Intent intent);
}
