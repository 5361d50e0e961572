package ads.nativelisteners;

import com.google.android.gms.internal.k6;
import com.google.android.gms.internal.vv0;
import com.google.android.gms.internal.w5;

/**
 * An ad view's request, the listener its responses go to and the optional handler of its clicks
 * and touches.
 */
final class AdViewHolder {
  interface LoadListener {
    void D8(k6 response);
  }

  final LoadListener loadListener;
  final vv0 requestInfo;
  final w5 interactionHandler;

  /**
   * All three are stored as given, with no null check; the interaction handler is optional.
   */
  AdViewHolder(LoadListener loadListener, vv0 requestInfo, w5 interactionHandler) {
    this.loadListener = loadListener;
    this.requestInfo = requestInfo;
    this.interactionHandler = interactionHandler;
  }
}
