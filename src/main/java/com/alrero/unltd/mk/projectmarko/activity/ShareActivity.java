/*
 * Hosts SharePersonFragment, passing it the task JSON extra unchanged.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;

import com.alrero.unltd.mk.projectmarko.R;

import unnamed.SharePersonFragment;

/**
 * Shares a task, given as JSON in com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON, with
 * friends. The chosen friends go back to the caller as the activity result.
 */
public class ShareActivity extends MarkOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the restored fragment is
        // used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, SharePersonFragment.newInstance(
                    getIntent().getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON"))).commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fragment_container;
    }
}
