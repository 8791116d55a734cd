/*
 * Plugs the app into the Android AccountManager. A request to add an account, or a token request
 * that cannot be met, is answered with an intent that opens LandingActivity. getAuthToken first
 * returns a cached token. Failing that, it logs in again with the stored password through
 * ApiClient. The remaining operations return null, and hasFeatures always answers false.
 */
package unnamed;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alrero.unltd.mk.projectmarko.activity.LandingActivity;

public class MarkoAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    private String tag = getClass().getSimpleName();

    public MarkoAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is not supported; null is returned.
        return null;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] category, Bundle options) {
        // Does not create the account itself. It returns KEY_INTENT so the AccountManager launches
        // LandingActivity with these extras, and the response object lets that activity send its
        // result back.
        final Intent intent = new Intent(this.context, LandingActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        // There are three outcomes: the cached token, a token from a fresh login, or an intent
        // asking the user to sign in.
        final AccountManager am = AccountManager.get(this.context);
        String token = am.peekAuthToken(account, authTokenType);
        // Check if the token is already there
        if(TextUtils.isEmpty(token)) {
            // There is no token. We need to get it using username and password
            String password = am.getPassword(account);
            // The login runs synchronously inside this call. Any failure is only printed, which
            // leaves the token empty and leads to the sign-in intent below.
            if(password != null){
                // Attempt to log in again using the stored credentials
                ApiClient client = new ApiClient();
                try {
                    token = client.login(context, account.name, password, "MarkO Token").getApiToken();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // A non-empty token, cached or new, is returned directly with the account name and type.
        if(TextUtils.isEmpty(token) == false){
            // In case the password is saved and is correct
            final Bundle ret = new Bundle();
            ret.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            ret.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            ret.putString(AccountManager.KEY_AUTHTOKEN, token);
            return ret;

        } else {
            // Unlike addAccount, this intent also carries ACCOUNT_NAME, and it does not set
            // IS_ADDING_ACCOUNT.
            final Intent intent = new Intent(this.context, LandingActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("ACCOUNT_TYPE", account.type);
            intent.putExtra("AUTH_TYPE", authTokenType);
            intent.putExtra("ACCOUNT_NAME", account.name);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For example, the type "full" yields "full Marko Access Token".
        return authTokenType + " Marko Access Token";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) {
        // Updating credentials is not supported; null is returned.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        // Always answers false (no) for any feature query.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
