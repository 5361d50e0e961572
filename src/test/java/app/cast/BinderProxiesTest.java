/*
 * Checks the cast Binder proxies against an in-process Server that enforces each interface token,
 * logs the transaction code and its int arguments, and replies with either a binder or an int.
 * Each group of proxy calls is followed by a comparison with the server's log, so the log pins
 * which transaction code each method uses and what it writes. Because Server never attaches a
 * local interface, SessionStub.asInterface has to return a proxy rather than the binder itself.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.IObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BinderProxiesTest {

  /**
   * Checks the interface token and logs each code with its arguments. Codes 1, 3 and 7 reply with
   * the binder, the others with the int.
   */
  private static final class Server extends Binder {
    /**
     * Each entry is "code" plus the code, then the Intent's action if one was read, then every
     * remaining int.
     */
    final List<String> log = new ArrayList<>();
    private final String descriptor;
    private final boolean readsIntent;
    private final int replyInt;
    private final IBinder replyBinder;

    Server(String descriptor, boolean readsIntent, int replyInt, IBinder replyBinder) {
      // Callers pass only the short interface name; enforceInterface throws SecurityException if
      // the proxy wrote a different token.
      this.descriptor = "com.google.android.gms.cast.framework." + descriptor;
      this.readsIntent = readsIntent;
      this.replyInt = replyInt;
      this.replyBinder = replyBinder;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
      data.enforceInterface(descriptor);
      StringBuilder entry = new StringBuilder("code" + code);
      // Only when reading intents, and only for codes 2 and 3, a leading nonzero int marks an
      // Intent, which is unparcelled and logged by its action. A leading zero is consumed and not
      // logged.
      if (readsIntent && (code == 2 || code == 3) && data.readInt() != 0) {
        entry.append(" intent=").append(Intent.CREATOR.createFromParcel(data).getAction());
      }
      // Each remaining 4-byte value is logged as an int, so booleans show up as 1 or 0.
      while (data.dataAvail() >= 4) {
        entry.append(' ').append(data.readInt());
      }
      log.add(entry.toString());
      // The exception header comes before the payload, matching what the proxies read first.
      reply.writeNoException();
      if (code == 1 || code == 3 || code == 7) {
        reply.writeStrongBinder(replyBinder);
      } else {
        reply.writeInt(replyInt);
      }
      return true;
    }
  }

  @Test
  public void proxiesMarshalCodeAndArgumentsAndReturnTheReply() {
    IObjectWrapper.Stub localHandle = new IObjectWrapper.Stub() { };
    Server sessionServer = new Server("ISession", false, 1, localHandle);
    SessionInterface session = SessionInterface.SessionStub.asInterface(sessionServer);
    assertTrue(session instanceof SessionProxy);
    session.setRouteVolume(7);
    // The reply int 1 is read back as true by both boolean getters.
    assertTrue(session.isRouteMuted());
    assertTrue(session.isActive());
    session.setRouteMuted(1);
    session.setPlaybackState(3);
    // The in-process stub comes back as the same object, not wrapped.
    assertSame(localHandle, session.getSessionHandle());
    // Expected order: setRouteVolume sends code 12 with 7, isRouteMuted code 9, isActive code 5,
    // setRouteMuted code 13 with 1, setPlaybackState code 15 with 3, and getSessionHandle code 1.
    assertEquals(Arrays.asList("code12 7", "code9", "code5", "code13 1", "code15 3", "code1"),
        sessionServer.log);

    // A remote handle comes back wrapped around its binder. setHostState sends true first.
    Binder remoteHandle = new Binder();
    Server managerServer = new Server("ISessionManager", false, 0, remoteHandle);
    SessionManagerProxy manager = new SessionManagerProxy(managerServer);
    IObjectWrapper current = manager.getCurrentSession();
    // A plain Binder has no local interface, so the result is a proxy rather than a Stub.
    assertFalse(current instanceof IObjectWrapper.Stub);
    assertSame(remoteHandle, current.asBinder());
    assertSame(remoteHandle, manager.getSession().asBinder());
    manager.setHostState(false, false);
    // getCurrentSession uses code 7, getSession code 1, and setHostState code 6, logged as 1 then
    // 0 although both arguments are false.
    assertEquals(Arrays.asList("code7", "code1", "code6 1 0"), managerServer.log);

    Server reconnectionServer = new Server("IReconnectionService", true, 42, remoteHandle);
    ReconnectionServiceProxy reconnection = new ReconnectionServiceProxy(reconnectionServer);
    // onStartCommand writes the Intent and then its two ints, and returns the reply int, 42.
    assertEquals(42, reconnection.onStartCommand(new Intent("go"), 4, 9));
    // onBind uses code 3 and gets the binder reply back.
    assertSame(remoteHandle, reconnection.onBind(new Intent("go")));
    reconnection.reconnect();
    reconnection.onDestroy();
    // reconnect uses code 1, whose binder reply is ignored, and onDestroy uses code 4; neither
    // sends an argument.
    assertEquals(Arrays.asList("code2 intent=go 4 9", "code3 intent=go", "code1", "code4"),
        reconnectionServer.log);
  }
}
