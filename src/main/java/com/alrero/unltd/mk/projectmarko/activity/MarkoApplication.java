/*
 * The phone app's Application. It runs the watch application's start-up first, then points Parse
 * at server_url with "/parse/" appended. It then gives the image loader its default configuration
 * and registers the install-attribution metadata callback.
 */
package com.alrero.unltd.mk.projectmarko.activity;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.yozio.YozioNewInstallMetaDataCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.yozio.android.Yozio;

/**
 * The phone app's Application. It keeps the watch application's start-up (the log set-up) and sets up Parse, whose
 * server is the setting server_url, the image loader the drawer uses for profile pictures, and the install
 * attribution's callback.
 */
public class MarkoApplication extends MarkoWearApplication {

    @Override
    public void onCreate() {
        // The super call comes first, so the inherited start-up is done before any library here is
        // set up.
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.server_url) + "/parse/")
                .build());
        // ImageLoader must be initialized before any screen asks it to load an image.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        Yozio.setMetaDataCallback(new YozioNewInstallMetaDataCallback());
    }
}
