package ads.nativelisteners;

import android.os.RemoteException;

import com.google.android.gms.internal.ia;
import com.google.android.gms.internal.n21;

final class CustomTemplateDispatcher implements Runnable {
  private n21 ad;
  private AdHolder host;

  CustomTemplateDispatcher(AdHolder host, n21 ad) {
    this.host = host;
    this.ad = ad;
  }

  @Override
  public final void run() {
    try {
      // The listener is looked up by the template id the ad itself reports.
      String templateId = ad.M();
      // No null check on the lookup: an ad whose template id has no registered listener fails
      // here, outside the RemoteException catch.
      host.adState.customTemplateListeners.get(templateId).P3(ad);
    } catch (RemoteException e) {
      ia.f("Could not call onCustomTemplateAdLoadedListener.onCustomTemplateAdLoaded().", e);
    }
  }
}
