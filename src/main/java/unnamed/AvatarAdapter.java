/*
 * Binds a list of users to avatar cards, each showing first name, last name and a picture.
 * Pictures load through the shared Universal Image Loader instance with memory and disk caching.
 * Placeholder drawables cover loading, an empty URI and failure. A single static listener fades
 * each image in only when its URI first finishes loading, and records that URI in a list that
 * lasts for the whole process.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Image choice per user: a photo value if present, otherwise a remote picture for the current user
 * built from getFbID, otherwise a built-in drawable.
 */
public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

    /**
     * Built-in avatars are picked by list position modulo the 21 entries, so positions 0 and 21
     * show the same one.
     */
    private static final int[] avatarResources = {
            R.drawable.task_creation_screen_avatar_dzontra,     R.drawable.task_creation_screen_avatar_emo, R.drawable.task_creation_screen_avatar_female,
            R.drawable.task_creation_screen_avatar_french,      R.drawable.task_creation_screen_avatar_glasses, R.drawable.task_creation_screen_avatar_kiklop,
            R.drawable.task_creation_screen_avatar_monocle,     R.drawable.task_creation_screen_avatar_moustache, R.drawable.task_creation_screen_avatar_pirate,
            R.drawable.task_creation_screen_avatar_unibrow,     R.drawable.task_creation_screen_avatar_xmen, R.drawable.task_creation_screen_avatar_beard,
            R.drawable.task_creation_screen_avatar_donatelo,    R.drawable.task_creation_screen_avatar_clown, R.drawable.task_creation_screen_avatar_leonardo,
            R.drawable.task_creation_screen_avatar_michaelangelo,   R.drawable.task_creation_screen_avatar_mohawk, R.drawable.task_creation_screen_avatar_rafael,
            R.drawable.task_creation_screen_avatar_sunglasses,     R.drawable.task_creation_screen_avatar_twoface, R.drawable.task_creation_screen_avatar_zoro
    };

    /**
     * One listener instance serves every image load started by this adapter.
     */
    private ImageLoadingListener imageListener = new AvatarImageListener();

    private ImageLoader imageLoader;

    /**
     * Held by reference, and both binding and getItemCount read it directly.
     */
    private List<User> users;

    /**
     * Compared with equals during binding to decide who may get the remote profile picture.
     */
    private User currentUser;

    private DisplayImageOptions displayOptions;

    public AvatarAdapter(List<User> users, User currentUser) {
        this.users = users;
        imageLoader = ImageLoader.getInstance();
        this.currentUser = currentUser;
        // Three different built-in avatars mark loading, an empty URI and failure, so each state
        // looks distinct.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.task_creation_screen_avatar_emo)
                .showImageForEmptyUri(R.drawable.task_creation_screen_avatar_monocle)
                .showImageOnFail(R.drawable.task_creation_screen_avatar_unibrow)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).build();
    }

    @Override
    public AvatarViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LinearLayout card = (LinearLayout) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.task_details_user_item, viewGroup, false);
        return new AvatarViewHolder(card);
    }

    @Override
    public void onBindViewHolder(AvatarViewHolder viewHolder, int position) {
        User user = users.get(position);

        viewHolder.nameView.setText(user.getFirstName());
        viewHolder.surnameView.setText(user.getLastName());

        Logger.debug("onBindViewHolder, position: " + position + " user " + user.getName() + " photo " +
                user.getPhoto());

        if (user.getPhoto() != null) {
            Logger.debug("onBindViewHolder, in if");
            // Photo values containing "http" are passed to the loader unchanged.
            if (user.getPhoto().contains("http")) {
                Logger.debug("onBindViewHolder, in if, in if");
                imageLoader.displayImage(user.getPhoto(), viewHolder.avatarView, displayOptions, imageListener);
            }
            else {
                String uri = user.getPhoto().replace("/photo", "");
                Logger.debug("onBindViewHolder, in if, in else - uri is " + user.getPhoto().replace("/photo/photo", ""));
                imageLoader.displayImage(uri, viewHolder.avatarView, displayOptions, imageListener);
            }
        } else {
            Logger.debug("onBindViewHolder, in else");
            // Only the current user, and only with a non-null getFbID, gets the remote
            // picture.
            if (user.equals(currentUser) && user.getFbID() != null) {
                Logger.debug("onBindViewHolder, in else, in if");
                String faceUri = "http://graph.facebook.com/" + user.getFbID() + "/picture?type=large";
                imageLoader.displayImage(faceUri, viewHolder.avatarView, displayOptions, imageListener);
            } else {
                Logger.debug("onBindViewHolder, in else, in else");
                // Example: position 23 uses index 23 % 21 = 2.
                viewHolder.avatarView.setImageResource(avatarResources[position % avatarResources.length]);
            }
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Views are public so onBindViewHolder can set them directly.
     */
    public static class AvatarViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarView;
        public TextView nameView;
        public TextView surnameView;

        public AvatarViewHolder(LinearLayout v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.avatarsItemTextViewName);
            surnameView = (TextView) v.findViewById(R.id.avatarsItemTextViewSurname);
            avatarView = (ImageView) v.findViewById(R.id.avatarsItemImageViewAvatar);
        }
    }

    static class AvatarImageListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of faded URIs is shared by all adapters. A URI is added only after
         * it triggers a fade.
         */
        static final List<String> loadedUris = Collections.synchronizedList(new LinkedList<String>());

        /**
         * Private constructor, so only the enclosing adapter can create the listener.
         */
        private AvatarImageListener() {}

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap triggers neither a fade nor a record.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // The fade-in runs only for the first non-null bitmap of each URI. Later loads of the
                // same URI skip it.
                boolean firstDisplay = !loadedUris.contains(imageUri);
                if (firstDisplay) {
                    // The second argument is the fade duration in milliseconds.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUris.add(imageUri);
                }
            }
        }
    }
}
