/*
 * Runnable that calls the loader's loadAd with the stored ad and error code while holding the
 * loader's lock, so it never runs alongside other work holding that lock.
 */
package ads.nativelisteners;

import com.google.android.gms.internal.vv0;

final class AdErrorRunnable implements Runnable {
  private int errorCode;
  private vv0 ad;
  private NativeAdLoader loader;

  AdErrorRunnable(NativeAdLoader loader, vv0 ad, int errorCode) {
    this.loader = loader;
    this.ad = ad;
    this.errorCode = errorCode;
  }

  @Override
  public final void run() {
    synchronized (loader.lock) {
      loader.loadAd(ad, errorCode);
    }
  }
}
