/*
 * Retries task syncing once the device is back online, but only when a previous sync was flagged
 * as having failed.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrero.unltd.mk.projectmarko.dao.TaskManager;

import unnamed.AppPreferences;
import unnamed.Logger;
import unnamed.NetworkUtils;

public class NetConnectionStatusReceiver extends BroadcastReceiver {

	public NetConnectionStatusReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both a network type other than none and an online check are required before anything
		// runs.
		if (NetworkUtils.getInstance().getNetworkType(context) != NetworkUtils.TYPE_NONE && NetworkUtils.getInstance().isOnline(context)) {
			if (AppPreferences.getInstance(context).getTaskSyncProblem()) {
				Logger.log("startForTaskSync from NetConnectionStatusReceiver");
				TaskManager.startSyncTasks(context);
			}
		}
	}
}
