package com.alrero.unltd.mk.projectmarko.activity;

import com.alrero.unltd.mk.projectmarko.R;

/**
 * Shares a task, given as JSON in com.alrero.unltd.mk.projectmarkoEXTRA_SHARE_TASK_JSON, with
 * friends.
 */
public class ShareActivity extends MarkOActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fragment_container;
    }
}
