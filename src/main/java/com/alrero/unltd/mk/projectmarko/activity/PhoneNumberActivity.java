/*
 * Shows the phone verification form, passing the "firstRun" extra (default false) to
 * VerifyPhoneFragment and letting that fragment handle Back first.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;

import com.alrero.unltd.mk.projectmarko.R;

import unnamed.VerifyPhoneFragment;

/**
 * Hosts VerifyPhoneFragment; the "firstRun" extra goes on to it. Back presses go to the fragment first.
 */
public class PhoneNumberActivity extends MarkOActivity {

    /**
     * Held only to route Back; after recreation it is looked up again from the fragment manager,
     * not rebuilt.
     */
    private VerifyPhoneFragment verifyPhoneFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is created only on first start; recreation reuses the one the fragment
        // manager restored.
        if (savedInstanceState == null) {
            verifyPhoneFragment = VerifyPhoneFragment.newInstance(getIntent().getBooleanExtra("firstRun", false));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, verifyPhoneFragment).commit();
        } else {
            verifyPhoneFragment = (VerifyPhoneFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_landing;
    }

    @Override
    public void onBackPressed() {
        // The fragment returns true when it has handled Back; otherwise the default behaviour
        // closes the activity.
        if (!verifyPhoneFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
