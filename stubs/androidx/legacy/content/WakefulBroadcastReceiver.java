package androidx.legacy.content;

import android.content.BroadcastReceiver;

/**
 * Stand-in for androidx.legacy's WakefulBroadcastReceiver: only subclassed here, so a plain BroadcastReceiver.
 */
public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
}
