/*
 * Lets an account screen answer the account manager request that opened it. onCreate takes the
 * response object from the launching intent, setResult stores the outcome bundle, and finish sends
 * that bundle back, or sends a cancel error if no bundle was set.
 */
package com.alrero.unltd.mk.projectmarko.utils;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity that passes its result to the account authenticator response when finished
 * Reports the request as canceled if no result was set
 */
public class AccountAuthenticatorActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse response = null;
    private Bundle result = null;

    public final void setResult(Bundle result) {
        this.result = result;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // This is null when the activity was not opened by an account manager request, and then
        // finish reports nothing.
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            response.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (response != null) {
            if (result != null) {
                response.onResult(result);
            } else {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Clearing the response means a second call to finish cannot answer the same request
            // twice.
            response = null;
        }
        super.finish();
    }
}
