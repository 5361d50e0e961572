package ads.nativelisteners;

import android.content.Context;

import com.google.android.gms.internal.b31;
import com.google.android.gms.internal.e31;
import com.google.android.gms.internal.h11;
import com.google.android.gms.internal.h31;
import com.google.android.gms.internal.h71;
import com.google.android.gms.internal.la;
import com.google.android.gms.internal.mx0;
import com.google.android.gms.internal.pw0;
import com.google.android.gms.internal.r21;
import com.google.android.gms.internal.sw0;
import com.google.android.gms.internal.u21;
import com.google.android.gms.internal.vv0;
import com.google.android.gms.internal.x21;
import com.google.android.gms.internal.zv0;

import java.util.ArrayDeque;

import androidx.collection.SimpleArrayMap;
import options.LoaderOptions;

/**
 * The loader NativeAdLoaderBuilder.U4 builds: it keeps the listeners the notifiers call, and
 * loads one request at a time, queueing the others. There is no ad backend here, so a load ends
 * at once.
 */
final class NativeAdLoader implements sw0 {
  /**
   * Guards loading and pending; every read or write of either takes it.
   */
  final Object lock = new Object();

  final u21 contentAdListener;
  final SimpleArrayMap<String, b31> customTemplateListeners;

  private final ArrayDeque<vv0> pending = new ArrayDeque<>();
  private boolean loading;

  /**
   * Only the content ad listener and the custom template listeners are kept; the other arguments
   * are not stored.
   */
  NativeAdLoader(Context context, String adUnitId, h71 adRequest, la adOptions,
                 pw0 contentListener, r21 adListener, h31 appListener, u21 contentAdListener,
                 SimpleArrayMap<String, b31> customTemplateListeners,
                 SimpleArrayMap<String, x21> customClickListeners, h11 appInstallAdListener,
                 mx0 unifiedAdListener, AdEventDelegate eventDelegate, e31 templateAdDelegate,
                 zv0 clickListener, LoaderOptions loaderOptions) {
    this.contentAdListener = contentAdListener;
    this.customTemplateListeners = customTemplateListeners;
  }

  boolean isLoading() {
    synchronized (lock) {
      return loading;
    }
  }

  void queueRequest(vv0 request) {
    synchronized (lock) {
      pending.add(request);
    }
  }

  // Loads the request, then each queued one in turn.
  void loadAd(vv0 request, int count) {
    synchronized (lock) {
      // queueRequest blocks while this loop holds the lock, so a request it adds afterwards waits
      // for the next loadAd call.
      while (request != null) {
        // The flag is set and cleared under one hold of the lock, so isLoading on another thread
        // always reads false.
        loading = true;
        // no ad backend: the load of count ads ends at once
        loading = false;
        // poll gives null once the queue is empty, which ends the loop.
        request = pending.poll();
      }
    }
  }
}
