/*
 * Forwards every broadcast it receives, unchanged and unfiltered, to a fresh Yozio referrer
 * receiver.
 */
package com.alrero.unltd.mk.projectmarko.yozio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yozio.android.YozioReferrerReceiver;

/**
 * Referral broadcast receiver bridge
 */
public class MasterInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new YozioReferrerReceiver().onReceive(context, intent);
    }
}
