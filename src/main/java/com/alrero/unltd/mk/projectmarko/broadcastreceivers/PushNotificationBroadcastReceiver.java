/*
 * Handles push messages whose JSON payload sits in the "com.parse.Data" extra. A push from another
 * user shows its message as a notification and starts a task sync. A push whose originator is the
 * current user instead requests an immediate contacts sync when its contact_notification flag is
 * true. Malformed JSON and null values are caught and only printed.
 */
package com.alrero.unltd.mk.projectmarko.broadcastreceivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.dao.TaskManager;
import com.parse.ParseBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.MarkoDatabaseHelper;
import unnamed.NotificationHelper;

public class PushNotificationBroadcastReceiver extends ParseBroadcastReceiver {

	private final String tag = getClass().getSimpleName();

	@Override
	public void onReceive(final Context context, Intent intent) {
		try {
			// Missing extras or a missing data string end up in the NullPointerException catch
			// below.
			JSONObject jsonObject = new JSONObject(intent.getExtras()
					.getString("com.parse.Data"));

			String message = jsonObject.getString("message");
			String messageTitle = jsonObject.getString("messageTitle");
			String originator = jsonObject.getString("originator");
			Logger.log("The originator is %s", originator);
			Logger.log("The global id is %s", MarkoDatabaseHelper
					.getInstance(context).getUserDao().getCurrentUser()
					.getGlobalId());
			// The originator is compared as text with the current user's numeric global id, so a
			// push this user sent never notifies them.
			if (!originator.equals(""
					+ MarkoDatabaseHelper.getInstance(context).getUserDao()
							.getCurrentUser().getGlobalId())) {

				NotificationHelper
						.getInstance()
						.showReminderNotification(context, message,
								messageTitle, 0L, false, false, false, 0);
				Logger.log("startForTaskSync from PushNotificationBroadcastReceiver");
				TaskManager.startSyncTasks(context);
			} else {

				// Request a contacts sync when the push asks for it
				if (jsonObject.has("contact_notification")
						&& jsonObject.getBoolean("contact_notification")) {
					AccountManager am = AccountManager.get(context);
					// Only the first account of the app's account type is synced.
					if (am.getAccountsByType(
							context.getString(R.string.account_type)).length > 0) {
						Account account = am
								.getAccountsByType(context
										.getString(R.string.account_type))[0];
						Bundle settingsBundle = new Bundle();
						// Manual plus expedited asks the sync framework to run now instead of
						// waiting for its schedule.
						settingsBundle.putBoolean(
								ContentResolver.SYNC_EXTRAS_MANUAL, true);
						settingsBundle.putBoolean(
								ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
						ContentResolver.requestSync(account,
								context.getString(R.string.authority),
								settingsBundle);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
