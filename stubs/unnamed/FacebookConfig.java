// Stands in for the ASNE library's Facebook network settings (asne-facebook, which no registry here serves): added to
// FacebookFragment, it makes the Facebook network there; the stand-in network reads neither the fragment nor the
// permissions.
package unnamed;

import android.support.v4.app.Fragment;

import java.util.List;

public class FacebookConfig {

    public FacebookConfig(Fragment fragment, List<String> permissions) {
    }
}
