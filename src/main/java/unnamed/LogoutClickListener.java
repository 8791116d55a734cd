/*
 * Handles the drawer's logout in two ways. A guest (isSkipped) is only sent to LandingActivity
 * with shouldSkip false, and nothing is cleared. A signed-in user has their alarms, preferences,
 * accounts of the app's type and database wiped in that order. LandingActivity then starts in a
 * fresh task and this activity finishes.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;
import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;
import com.alrero.unltd.mk.projectmarko.model.Task;

/**
 * The drawer's Logout: cancels the reminders' alarms, forgets the settings, the account and the stored data, and goes
 * back to the landing screen. A guest's Login opens the landing screen over the list and keeps the guest's data.
 */
public class LogoutClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public LogoutClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Activity activity = fragment.getActivity();
        if (AppPreferences.getInstance(activity).isSkipped()) {
            activity.startActivity(new Intent(activity, LandingActivity.class).putExtra("shouldSkip", false));
            return;
        }
        // Alarms are cancelled by task id while the database still lists the tasks. Clearing the
        // database first would leave their alarms scheduled.
        for (Task task : MarkoDatabaseHelper.getInstance(activity).getTaskDao().getAllTasks()) {
            AlarmScheduler.getInstance(activity).cancelAlarm(task.getId());
        }
        AppPreferences.getInstance(activity).clearAll();
        AccountManager accountManager = AccountManager.get(activity);
        for (Account account : accountManager.getAccountsByType(activity.getString(R.string.account_type))) {
            // removeAccountExplicitly needs API 22 and only works for the authenticator that owns
            // the account.
            accountManager.removeAccountExplicitly(account);
        }
        MarkoDatabaseHelper.getInstance(activity).clearDatabase();
        Intent intent = new Intent(activity, LandingActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity underneath, so Back cannot return
        // to the logged-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
