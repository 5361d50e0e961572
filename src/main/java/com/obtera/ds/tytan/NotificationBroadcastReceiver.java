/*
 * Calls Common.resetSireneAndStop when the string extra com.obtera.ds.tytan.action equals
 * notificationSwipe, ignoring case. A missing extra does nothing, and any exception is printed and
 * logged, not rethrown.
 */
package com.obtera.ds.tytan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			String action = intent.getStringExtra("com.obtera.ds.tytan.action");
			// notification swipe command
			if ((action != null) && action.equalsIgnoreCase("notificationSwipe")) {
				Common.resetSireneAndStop(context);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(MainActivity.logTag, "NotificationBroadcastReceiver Exception: " + e.toString());
		}

	}
}
