package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;

/**
 * The drawer's Logout (Login for guests): forgets the settings and the account, and leaves.
 */
public class LogoutClickListener implements View.OnClickListener {

    private final NavigationDrawerFragment fragment;

    public LogoutClickListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Activity activity = fragment.getActivity();
        AppPreferences.getInstance(activity).clearAll();
        AccountManager accountManager = AccountManager.get(activity);
        for (Account account : accountManager.getAccountsByType(activity.getString(R.string.account_type))) {
            accountManager.removeAccountExplicitly(account);
        }
        activity.finish();
    }
}
