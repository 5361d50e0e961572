/*
 * Runnable that finds the custom-template listener registered under the given template id and
 * passes it the ad's B field, cast to n01.
 */
package ads.nativelisteners;

import android.os.RemoteException;

import com.google.android.gms.internal.ia;
import com.google.android.gms.internal.k6;
import com.google.android.gms.internal.n01;

final class CustomTemplateLoadedNotifier implements Runnable {
  private k6 ad;
  private String templateId;
  private AdHolder host;

  CustomTemplateLoadedNotifier(AdHolder host, String templateId, k6 ad) {
    this.host = host;
    this.templateId = templateId;
    this.ad = ad;
  }

  @Override
  public final void run() {
    try {
      // The lookup uses the id given to the constructor, not one read from the ad, so the ad must
      // belong to that template.
      host.adState.customTemplateListeners.get(templateId).P3((n01) ad.B);
    } catch (RemoteException e) {
      ia.f("Could not call onCustomTemplateAdLoadedListener.onCustomTemplateAdLoaded().", e);
    }
  }
}
