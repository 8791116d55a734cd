/*
 * Catches a verification SMS and passes its code to the app through a local broadcast. Only the
 * first PDU is read. A body containing "MarkO:" that splits into exactly two parts on ":" is
 * forwarded, and the broadcast is aborted.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

public class VerificationSMSBroadcastReceiver extends BroadcastReceiver {

	private final String tag = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// Retrieves a map of extended data from the intent.
		Bundle bundle = intent.getExtras();
		// The PDUs of the received SMS.
		Object[] pdus = (Object[]) bundle.get("pdus");
		// A multipart message is read from its first segment only.
		SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[0]);

		Intent messageIntent = null;
		if (smsMessage.getMessageBody().contains("MarkO:")
				&& smsMessage.getMessageBody().split(":").length == 2) {
			messageIntent = new Intent(
					"com.alrero.unltd.mk.projectmarko.ACTION_SMS_VERIFICATION");
			// Everything after the colon is forwarded as is: "MarkO: 1234" sends " 1234" with its
			// leading space.
			messageIntent.putExtra("message", smsMessage.getMessageBody()
					.split(":")[1]);
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					messageIntent);
			// Stops lower-priority receivers from getting the SMS; this has an effect only when
			// the broadcast is ordered.
			abortBroadcast();
		}
	}
}
