package com.alrero.unltd.mk.projectmarko.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.utils.AccountAuthenticatorActivity;

import unnamed.BackPressHandler;
import unnamed.LandingFragment;

/**
 * The launcher: login, sign up, Facebook and "play around". Started by AccountManager too, with
 * ACCOUNT_TYPE, AUTH_TYPE and IS_ADDING_ACCOUNT, which go on to LandingFragment.
 */
public class LandingActivity extends AccountAuthenticatorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String accountType = intent.getStringExtra("ACCOUNT_TYPE");
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, LandingFragment.newInstance(
                            intent.getStringExtra("AUTH_TYPE"),
                            intent.getBooleanExtra("IS_ADDING_ACCOUNT", false),
                            accountType != null ? accountType : getString(R.string.account_type)))
                    .commit();
        }
    }

    /** The login's account name, type and token answer the AccountManager request. */
    public void onLoginComplete(Bundle extras) {
        setResult(extras);
    }

    public void onRegistered(Bundle extras) {
        setResult(extras);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BackPressHandler && ((BackPressHandler) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
