/*
 * Builder that collects listeners, delegates and options through its overridden setters and then,
 * in U4, builds a NativeAdLoader from whatever has been set. Setters may be called in any order,
 * but only values set before U4 reach that loader. Any listener never set is passed as null.
 * Custom-template and custom-click listeners are kept in two maps keyed by the same template id.
 */
package ads.nativelisteners;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.internal.b31;
import com.google.android.gms.internal.e31;
import com.google.android.gms.internal.h11;
import com.google.android.gms.internal.h31;
import com.google.android.gms.internal.h71;
import com.google.android.gms.internal.k0_2;
import com.google.android.gms.internal.la;
import com.google.android.gms.internal.mx0;
import com.google.android.gms.internal.pw0;
import com.google.android.gms.internal.r21;
import com.google.android.gms.internal.sw0;
import com.google.android.gms.internal.u21;
import com.google.android.gms.internal.ww0;
import com.google.android.gms.internal.x21;
import com.google.android.gms.internal.zv0;

import androidx.collection.SimpleArrayMap;
import options.LoaderOptions;

@k0_2
public final class NativeAdLoaderBuilder extends ww0 {
  private h11 appInstallAdListener;
  private h31 appListener;
  private mx0 unifiedAdListener;
  private r21 adListener;
  private u21 contentAdListener;
  /**
   * Both template maps are filled together in I7, so one id always gets an entry in each, even
   * when the value passed is null.
   */
  private SimpleArrayMap<String, b31> customTemplateListeners;
  private SimpleArrayMap<String, x21> customClickListeners;
  private pw0 contentListener;
  private e31 templateAdDelegate;
  private zv0 clickListener;
  private LoaderOptions loaderOptions;

  private final Context context;
  private final h71 adRequest;
  private final String adUnitId;
  private final la adOptions;
  private final AdEventDelegate eventDelegate;

  /**
   * The two template maps start empty, so a loader built with no I7 call still gets non-null maps.
   */
  public NativeAdLoaderBuilder(
          Context context, String adUnitId, h71 adRequest,
          la adOptions, AdEventDelegate eventDelegate) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.adOptions = adOptions;
    this.customTemplateListeners = new SimpleArrayMap<>();
    this.customClickListeners = new SimpleArrayMap<>();
    this.eventDelegate = eventDelegate;
  }

  @Override
  public final void I7(String templateID, b31 onCustomTemplateAdLoadedListener,
                   x21 onCustomClickListener) {
    // TextUtils.isEmpty is true for both null and "", so either one is rejected before anything is
    // stored.
    if (TextUtils.isEmpty(templateID)) {
      throw new IllegalArgumentException("Custom template ID for native custom template ad is " +
              "empty. Please provide a valid template id.");
    }
    // Registering an id a second time replaces both of its earlier listeners.
    this.customTemplateListeners.put(templateID, onCustomTemplateAdLoadedListener);
    this.customClickListeners.put(templateID, onCustomClickListener);
  }

  @Override
  public final void L2(h11 onAppInstallAdLoadedListener) {
    this.appInstallAdListener = onAppInstallAdLoadedListener;
  }

  @Override
  public final void M5(mx0 onUnifiedNativeAdLoadedListener) {
    this.unifiedAdListener = onUnifiedNativeAdLoadedListener;
  }

  @Override
  public final void Q6(h31 onAppEventListener) {
    this.appListener = onAppEventListener;
  }

  @Override
  public final sw0 U4() {
    // Each call builds a new loader from the current field values, so the builder can be changed
    // and U4 called again.
    return new NativeAdLoader(context, adUnitId, adRequest, adOptions, this.contentListener,
            adListener, appListener, contentAdListener, customTemplateListeners, customClickListeners,
            appInstallAdListener, unifiedAdListener, eventDelegate, templateAdDelegate,
            clickListener, loaderOptions);
  }

  @Override
  public final void V5(LoaderOptions loaderOptions) {
    this.loaderOptions = loaderOptions;
  }

  /**
   * The template delegate and the click listener are always set together in one call.
   */
  @Override
  public final void X3(e31 templateAdDelegate, zv0 clickListener) {
    this.templateAdDelegate = templateAdDelegate;
    this.clickListener = clickListener;
  }

  @Override
  public final void X6(u21 onContentAdLoadedListener) {
    this.contentAdListener = onContentAdLoadedListener;
  }

  @Override
  public final void a2(r21 adListener) {
    this.adListener = adListener;
  }

  @Override
  public final void s4(pw0 contentListener) {
    this.contentListener = contentListener;
  }
}
