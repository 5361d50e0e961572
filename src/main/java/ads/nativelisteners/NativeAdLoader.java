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

import collection.KeyValueMap;
import options.LoaderOptions;

/**
 * The loader NativeAdLoaderBuilder.U4 builds: it keeps the builder's listeners and options, and
 * loads one request at a time, queueing the others. There is no ad backend here, so a load only
 * counts the request and ends at once.
 */
final class NativeAdLoader implements sw0 {
  final Object lock = new Object();

  final Context context;
  final String adUnitId;
  final h71 adRequest;
  final la adOptions;
  final pw0 contentListener;
  final r21 adListener;
  final h31 appListener;
  final u21 contentAdListener;
  final KeyValueMap<String, b31> customTemplateListeners;
  final KeyValueMap<String, x21> customClickListeners;
  final h11 appInstallAdListener;
  final mx0 unifiedAdListener;
  final AdEventDelegate eventDelegate;
  final e31 templateAdDelegate;
  final zv0 clickListener;
  final LoaderOptions loaderOptions;

  private final ArrayDeque<vv0> pending = new ArrayDeque<>();
  private boolean loading;
  // Requests loaded, and the ads they asked for.
  int requestsLoaded;
  int adsRequested;

  NativeAdLoader(Context context, String adUnitId, h71 adRequest, la adOptions,
                 pw0 contentListener, r21 adListener, h31 appListener, u21 contentAdListener,
                 KeyValueMap<String, b31> customTemplateListeners,
                 KeyValueMap<String, x21> customClickListeners, h11 appInstallAdListener,
                 mx0 unifiedAdListener, AdEventDelegate eventDelegate, e31 templateAdDelegate,
                 zv0 clickListener, LoaderOptions loaderOptions) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.adOptions = adOptions;
    this.contentListener = contentListener;
    this.adListener = adListener;
    this.appListener = appListener;
    this.contentAdListener = contentAdListener;
    this.customTemplateListeners = customTemplateListeners;
    this.customClickListeners = customClickListeners;
    this.appInstallAdListener = appInstallAdListener;
    this.unifiedAdListener = unifiedAdListener;
    this.eventDelegate = eventDelegate;
    this.templateAdDelegate = templateAdDelegate;
    this.clickListener = clickListener;
    this.loaderOptions = loaderOptions;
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
      while (request != null) {
        loading = true;
        requestsLoaded++;
        adsRequested += count;
        loading = false;
        request = pending.poll();
        count = 1;
      }
    }
  }
}
