/*
 * Shows TasksSummaryFragment, built from two string extras passed unchanged, and lets that
 * fragment open a task's details in the same container.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.Task;

import unnamed.TaskDetailsFragment;
import unnamed.TasksSummaryFragment;

/**
 * The geo summary opened by a nearby-places notification: the tasks of the places and kinds of
 * place around, and the due tasks.
 */
public class TasksSummaryActivity extends MarkOActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation, so recreation does not stack a second
        // summary.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, TasksSummaryFragment.newInstance(
                    getIntent().getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS_TASKS"),
                    getIntent().getStringExtra("com.alrero.unltd.mk.projectmarkoEXTRA_TS_LOC_INFOS"))).commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_fragment_container;
    }

    /**
     * Shows the task's details in place of the summary; with addToBackStack, Back returns to it.
     */
    public void openTask(Task task, boolean addToBackStack) {
        // replace removes the summary from the container; without the back stack, Back leaves the
        // activity.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TaskDetailsFragment.newInstance(task));
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
