/*
 * Reacts only to a finished image load; extending SimpleImageLoadingListener leaves the other
 * loader callbacks empty. The frame is left as it was when loading fails or is cancelled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.alrero.unltd.mk.projectmarko.fragment.NavigationDrawerFragment;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Shows the frame around the drawer's profile picture once the picture has loaded.
 */
public class ProfileImageLoadingListener extends SimpleImageLoadingListener {

    private final NavigationDrawerFragment fragment;

    public ProfileImageLoadingListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // A load that completes without a bitmap leaves the frame's visibility unchanged.
        if (loadedImage != null) {
            fragment.getImageFrame().setVisibility(View.VISIBLE);
        }
    }
}
