/*
 * Entry screen and account authenticator in one. A logged-in user is sent straight on to
 * TaskActivity, unless AccountManager started the activity to get an account. Otherwise
 * LandingFragment is shown with the auth type, the add-account flag and the account type. The
 * login and sign-up results return to the caller through the base class's setResult.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.utils.AccountAuthenticatorActivity;

import unnamed.AppPreferences;
import unnamed.BackPressHandler;
import unnamed.LandingFragment;

/**
 * The launcher: login, sign up, Facebook and "play around"; a logged-in user goes straight to the tasks. Started by
 * AccountManager too, with ACCOUNT_TYPE, AUTH_TYPE and IS_ADDING_ACCOUNT, which go on to LandingFragment.
 */
public class LandingActivity extends AccountAuthenticatorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A request from AccountManager must be answered even when already logged in, so it does
        // not short-circuit.
        if (AppPreferences.getInstance(this).isLoggedIn()
                && !intent.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)) {
            startActivity(new Intent(this, TaskActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_landing);
        if (savedInstanceState == null) {
            String accountType = intent.getStringExtra("ACCOUNT_TYPE");
            // Falls back to the app's own account type when the extra is absent.
            accountType = accountType != null ? accountType : getString(R.string.account_type);
            // With no account of this type yet, a log in adds it, as a first sign-in does.
            String authType = intent.getStringExtra("AUTH_TYPE");
            // An explicit IS_ADDING_ACCOUNT extra overrides the default of counting existing
            // accounts, and AUTH_TYPE defaults to "MarkO Token".
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LandingFragment.newInstance(
                            authType != null ? authType : "MarkO Token",
                            intent.getBooleanExtra("IS_ADDING_ACCOUNT",
                                    AccountManager.get(this).getAccountsByType(accountType).length == 0),
                            accountType))
                    .commit();
        }
    }

    /** The login's account name, type and token answer the AccountManager request. */
    public void onLoginComplete(Bundle extras) {
        // The extras go to the base class's setResult.
        setResult(extras);
    }

    /**
     * A sign-up answers the account request in the same way as a login.
     */
    public void onRegistered(Bundle extras) {
        setResult(extras);
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets Back first; it returns true when it used the press
        // itself.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
