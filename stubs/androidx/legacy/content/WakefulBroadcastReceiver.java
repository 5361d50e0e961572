// Stand-in for androidx.legacy's WakefulBroadcastReceiver: only subclassed here, so a plain BroadcastReceiver.
package androidx.legacy.content;

import android.content.BroadcastReceiver;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
