/*
 * Bound service that returns the binder of a new MarkoAccountAuthenticator on every bind, so
 * system account requests reach that authenticator.
 */
package com.alrero.unltd.mk.projectmarko.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.MarkoAccountAuthenticator;

public class MarkOAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		MarkoAccountAuthenticator authenticator = new MarkoAccountAuthenticator(this);
		return authenticator.getIBinder();
	}

}
