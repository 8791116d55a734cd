/*
 * Shows the forgot-password form, handing the "username" extra (null when absent) to
 * ForgotPasswordFragment.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;

import com.alrero.unltd.mk.projectmarko.R;

import unnamed.ForgotPasswordFragment;

/**
 * Hosts ForgotPasswordFragment, opened from the login form.
 */
public class ForgotPasswordActivity extends MarkOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ForgotPasswordFragment.newInstance(getIntent().getStringExtra("username"), 0, 0))
                    .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_landing;
    }
}
