/*
 * Ignores the incoming intent entirely and, for any broadcast it receives, starts MainService
 * through its startFromBoot entry point with the receiver's context.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alrero.unltd.mk.projectmarko.location.MainService;

public class BootBroadcastReceiver extends BroadcastReceiver {

	private final String tag = getClass().getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		MainService.startFromBoot(context);
	}
}
