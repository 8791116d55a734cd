// Stands in for the ASNE library's Facebook network settings (asne-facebook, which no registry here serves): the
// fragment that asks and the permissions asked for, kept for FacebookFragment.
package unnamed;

import android.support.v4.app.Fragment;

import java.util.List;

public class FacebookConfig {
    final Fragment fragment;
    final List<String> permissions;

    public FacebookConfig(Fragment fragment, List<String> permissions) {
        this.fragment = fragment;
        this.permissions = permissions;
    }
}
