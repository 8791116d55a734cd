/*
 * Loads the task named by TASK_DETAIL_ID from the local store and shows it in TaskDetailsFragment.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Task;

import unnamed.MarkoDatabaseHelper;
import unnamed.TaskDetailsFragment;

/**
 * Shows one task, given by its local id in TASK_DETAIL_ID.
 */
public class TaskDetailsActivity extends MarkOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; after recreation the restored fragment already holds the task.
        if (savedInstanceState == null) {
            // A missing extra gives id 0, and whatever getTaskById returns for it is passed on as
            // it is.
            Task task = MarkoDatabaseHelper.getInstance(this).getTaskDao()
                    .getTaskById(getIntent().getLongExtra("TASK_DETAIL_ID", 0L));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, TaskDetailsFragment.newInstance(task)).commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fragment_container;
    }
}
