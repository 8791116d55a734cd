/*
 * Base activity: a subclass gives its layout through getLayoutResId, and onCreate inflates it,
 * installs an optional view with id toolbar as the action bar with Up navigation, and fetches the
 * Analytics instance. onDestroy flushes analytics before the superclass teardown.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.alrero.unltd.mk.projectmarko.R;

import unnamed.Analytics;

/**
 * Base for all activities in the app
 */
public abstract class MarkOActivity extends AppCompatActivity {
    protected Analytics analytics;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Layouts without a toolbar skip this, leaving the field null: getToolbar then returns
        // null and setNavigationIconRes throws.
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Analytics is fetched after the layout, so subclasses can use it once super.onCreate
        // returns.
        analytics = Analytics.getInstance(this, getString(R.string.mix_panel_token));
    }

    protected abstract int getLayoutResId();

    protected void setNavigationIconRes(int iconResId) {
        toolbar.setNavigationIcon(iconResId);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onDestroy() {
        // Pending analytics data is flushed before the superclass teardown.
        analytics.flush();
        super.onDestroy();
    }
}
