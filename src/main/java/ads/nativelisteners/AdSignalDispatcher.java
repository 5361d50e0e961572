/*
 * Runnable that wraps the view holder's request info in a new k6 and passes it to the holder's
 * load listener.
 */
package ads.nativelisteners;

import com.google.android.gms.internal.k6;

final class AdSignalDispatcher implements Runnable {
  private AdViewHolder viewHolder;

  AdSignalDispatcher(AdViewHolder viewHolder) {
    this.viewHolder = viewHolder;
  }

  @Override
  public final void run() {
    // Every k6 argument except requestInfo is null.
    viewHolder.loadListener.D8(new k6(viewHolder.requestInfo, null, null, null, null, null, null, null));
  }
}
