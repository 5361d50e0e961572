/*
 * Runnable that, while holding the loader's lock, queues the ad if a load is already in progress
 * and otherwise passes it straight to loadAd.
 */
package ads.nativelisteners;

import com.google.android.gms.internal.vv0;

final class AdReadyRunnable implements Runnable {
  private vv0 ad;
  private NativeAdLoader loader;

  AdReadyRunnable(NativeAdLoader loader, vv0 ad) {
    this.loader = loader;
    this.ad = ad;
  }

  @Override
  public final void run() {
    // The check and the queue or load happen under one lock, so the loading state cannot change
    // between them.
    synchronized (loader.lock) {
      if (loader.isLoading()) {
        loader.queueRequest(ad);
      } else {
        loader.loadAd(ad, 1);
      }
    }
  }
}
