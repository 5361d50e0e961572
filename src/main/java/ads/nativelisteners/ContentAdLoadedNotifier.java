/*
 * Runnable that hands a loaded content ad to the content-ad listener kept in the host's ad state;
 * if no listener is set, it does nothing.
 */
package ads.nativelisteners;

import android.os.RemoteException;

import com.google.android.gms.internal.ia;
import com.google.android.gms.internal.l01;
import com.google.android.gms.internal.u21;

final class ContentAdLoadedNotifier implements Runnable {
  private l01 loadedAd;
  private AdHolder host;

  ContentAdLoadedNotifier(AdHolder host, l01 loadedAd) {
    this.host = host;
    this.loadedAd = loadedAd;
  }

  @Override
  public final void run() {
    try {
      u21 contentAdListener = host.adState.contentAdListener;
      // The listener is read when the runnable runs, not when it is built.
      if (contentAdListener != null) {
        contentAdListener.b3(loadedAd);
      }
    } catch (RemoteException e) {
      ia.f("Could not call OnContentAdLoadedListener.onContentAdLoaded().", e);
    }
  }
}
