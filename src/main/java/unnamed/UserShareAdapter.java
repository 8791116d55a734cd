/*
 * Shows contacts in two sticky-header sections and works in one of two modes fixed at
 * construction. The first groupedCount positions form section 0 under headerTitle, and the rest
 * form section 1. When multiSelect is false, tapping a row toggles the user's selected flag, keeps
 * selectedUsers in step and tells the owning fragment whether its done button should be enabled.
 * When multiSelect is true, tapping opens a popup of three group checkboxes that edit the user's
 * family, friends and work flags and the row's indicators at once. The user is saved to the
 * database when that popup closes.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alrero.unltd.mk.projectmarko.R;
import com.alrero.unltd.mk.projectmarko.model.User;
import com.franlopez.flipcheckbox.FlipCheckBox;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UserShareAdapter extends ArrayAdapter<User> implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private List<User> users;
    private String headerTitle;
    /**
     * Count of leading positions in the first section; 0 leaves that section empty.
     */
    private int groupedCount = 0;
    private Activity activity;
    /**
     * Shared by every GroupClickListener: each tap replaces it with a new popup, and onDismiss
     * dismisses whichever is stored.
     */
    private ListPopupWindow groupPopup;
    private ImageLoader imageLoader;
    private boolean multiSelect;
    /**
     * Users currently selected, kept in step by SelectUserClickListener. A user is added when its
     * flag turns on and removed when it turns off.
     */
    private ArrayList<User> selectedUsers;
    /**
     * Must be a SharePersonFragment, because the selection listener casts it to that type.
     */
    private BaseFragment selectionListener;
    private Analytics mixpanel;

    /**
     * Placeholder avatars, picked by row position modulo the array length (21). For example,
     * position 23 gives index 2, the third drawable.
     */
    private static final int[] avatarResIds = new int[]{
            R.drawable.task_creation_screen_avatar_dzontra,
            R.drawable.task_creation_screen_avatar_emo,
            R.drawable.task_creation_screen_avatar_female,
            R.drawable.task_creation_screen_avatar_french,
            R.drawable.task_creation_screen_avatar_glasses,
            R.drawable.task_creation_screen_avatar_kiklop,
            R.drawable.task_creation_screen_avatar_monocle,
            R.drawable.task_creation_screen_avatar_moustache,
            R.drawable.task_creation_screen_avatar_pirate,
            R.drawable.task_creation_screen_avatar_unibrow,
            R.drawable.task_creation_screen_avatar_xmen,
            R.drawable.task_creation_screen_avatar_beard,
            R.drawable.task_creation_screen_avatar_donatelo,
            R.drawable.task_creation_screen_avatar_clown,
            R.drawable.task_creation_screen_avatar_leonardo,
            R.drawable.task_creation_screen_avatar_michaelangelo,
            R.drawable.task_creation_screen_avatar_mohawk,
            R.drawable.task_creation_screen_avatar_rafael,
            R.drawable.task_creation_screen_avatar_sunglasses,
            R.drawable.task_creation_screen_avatar_twoface,
            R.drawable.task_creation_screen_avatar_zoro,
    };

    /**
     * The users list is passed to the superclass and also kept in a field, so both refer to the
     * same list.
     */
    public UserShareAdapter(Activity activity,List<User> users, String headerTitle,
                            int groupedCount, boolean multiSelect,
                            BaseFragment selectionListener,
                            Analytics mixpanel) {
        super(activity, 0, users);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.users = users;
        this.headerTitle = headerTitle;
        this.groupedCount = groupedCount;
        this.activity = activity;
        this.imageLoader = ImageLoader.getInstance();
        this.multiSelect = multiSelect;
        this.selectedUsers = new ArrayList<User>();
        this.selectionListener = selectionListener;
        this.mixpanel = mixpanel;
        Logger.debug("Mixpanel is "+ this.mixpanel);
    }


    /**
     * A new header view is inflated on every call and never reused. Positions of the first
     * section (header id 0) show headerTitle. groupedCount 0 forces the second title, since the
     * first section is empty.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_header_list, parent, false);
        String[] titles = {headerTitle, "All other friends"};
        TextView titleView = (TextView) view.findViewById(R.id.shareHeaderItemTitle);
        if (getHeaderId(position) == 0) {
            titleView.setText(titles[0]);
        }
        else {
            titleView.setText(titles[1]);
        }
        if (groupedCount == 0) titleView.setText(titles[1]);
        return view;
    }

    /**
     * Example with groupedCount 3: positions 0 to 2 return 0 and position 3 onward returns 1.
     */
    @Override
    public long getHeaderId(int position) {
        if (position < groupedCount) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Rows are inflated without a parent and reuse the holder tagged on a recycled view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_share_list, null, false);
            holder = new UserViewHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (UserViewHolder) convertView.getTag();
        }

        User user = getItem(position);
        holder.bind(user, position);
        return convertView;
    }

    /**
     * Returns the adapter's own list rather than a copy, so later taps keep changing what the
     * caller holds.
     */
    public ArrayList<User> getSelectedUsers() {
        return selectedUsers;
    }

    class UserViewHolder {

        private TextView nameView;
        private CircleImageView photoView;
        private View rootView;
        private ImageAware imageTarget;
        private FlipCheckBox flipCard;

        private View groupsView;

        private ImageView phoneIndicator;
        private ImageView fbIndicator;
        private ImageView familyIndicator;
        private ImageView friendsIndicator;
        private ImageView workIndicator;

        public UserViewHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.shareTaskUserName);
            flipCard = (FlipCheckBox) rootView.findViewById(R.id.flipCard);
            // The row's click listener drives the flip card, so the card must not consume taps
            // itself.
            flipCard.setClickable(false);
            groupsView = rootView.findViewById(R.id.shareTaskUserGroups);
            photoView = (CircleImageView) rootView.findViewById(R.id.shareTaskUserImage);
            imageTarget = new ImageViewAware(photoView, false);
            phoneIndicator = (ImageView) rootView.findViewById(R.id.phoneIndicator);
            fbIndicator = (ImageView) rootView.findViewById(R.id.fbIndicator);
            familyIndicator = (ImageView) rootView.findViewById(R.id.familyIndicator);
            friendsIndicator = (ImageView) rootView.findViewById(R.id.friendsIndicator);
            workIndicator = (ImageView) rootView.findViewById(R.id.workIndicator);
            this.rootView = rootView;
        }

        /**
         * Rebinds every part of a possibly recycled row: the listener, indicators, avatar and
         * check state. That way nothing from the previous user remains visible.
         */
        public void bind (User user, int position) {
            nameView.setText(user.getName());
            // When multiSelect is true, a tap edits groups instead of selecting, and the groups
            // view is made visible.
            if (multiSelect) {
                rootView.setOnClickListener(new GroupClickListener(rootView, groupsView, user,
                        familyIndicator, friendsIndicator, workIndicator));
                groupsView.setVisibility(View.VISIBLE);
            }
            else {
                rootView.setOnClickListener(new SelectUserClickListener(user, flipCard));
            }

            // Show or hide the indicators depending on the user's contact details and groups.
            if (user.getPhoneNumber() != null) {
                phoneIndicator.setVisibility(View.VISIBLE);
            }
            else {
                phoneIndicator.setVisibility(View.GONE);
            }
            if (user.getFbID() != null) {
                Logger.debug("user.getFbID is " + user.getFbID());
                fbIndicator.setVisibility(View.VISIBLE);
            }
            else {
                fbIndicator.setVisibility(View.GONE);
            }
            if (user.isFamily()) {
                familyIndicator.setVisibility(View.VISIBLE);
            }
            else {
                familyIndicator.setVisibility(View.GONE);
            }
            if (user.isFriends()) {
                friendsIndicator.setVisibility(View.VISIBLE);
            }
            else {
                friendsIndicator.setVisibility(View.GONE);
            }
            if (user.isWork()) {
                workIndicator.setVisibility(View.VISIBLE);
            }
            else {
                workIndicator.setVisibility(View.GONE);
            }

            // The placeholder is set first so a recycled row never shows the previous user's
            // photo. It stays when the user has no photo.
            photoView.setImageResource(avatarResIds[position % avatarResIds.length]);

            if (user.getPhoto() != null) {
                // Any photo string containing "http" is loaded remotely through the image loader;
                // any other string is treated as a local content or file URI.
                if (user.getPhoto().contains("http")) {
                    imageLoader.displayImage(user.getPhoto(), imageTarget);
                }
                else {
                    photoView.setImageURI(Uri.parse(user.getPhoto()));
                }
            }

            // Sets the check state without animation during binding, and only when multiSelect is
            // false.
            if (!multiSelect) flipCard.setCheckedInmediate(user.isSelected());
        }
    }

    class SelectUserClickListener implements View.OnClickListener {

        private User user;
        private FlipCheckBox flipCard;


        private SelectUserClickListener(User user, FlipCheckBox flipCard) {
            this.user = user;
            this.flipCard = flipCard;
        }

        @Override
        public void onClick(View v) {
            mixpanel.track("Share friend clicked", buildShareProperties("user", user + ""));
            // The flag is toggled at once, but the card flips 250 ms later on the animation
            // timeline, reading the flag at that moment.
            user.setSelected(!user.isSelected());
            v.postOnAnimationDelayed(new Runnable() {
                @Override
                public void run() {
                    flipCard.setChecked(user.isSelected());
                }
            },250);
            // selectedUsers follows the new flag state.
            if (user.isSelected()) selectedUsers.add(user);
            else selectedUsers.remove(user);

            ((SharePersonFragment)selectionListener).setFabDone(selectedUsers.size() > 0);
        }
    }

    class GroupClickListener implements View.OnClickListener, PopupWindow.OnDismissListener {

        private User user;
        private View itemView;
        private View anchorView;

        private View familyIndicator;
        private View friendsIndicator;
        private View workIndicator;

        private GroupClickListener(View itemView, View groupsView,
                                   User user, View familyIndicator, View friendsIndicator,
                                   View workIndicator) {
            this.itemView = itemView;
            this.user = user;
            this.anchorView = groupsView;
            this.familyIndicator = familyIndicator;
            this.friendsIndicator = friendsIndicator;
            this.workIndicator = workIndicator;
        }

        /**
         * Builds a new modal popup, 160 dp wide and anchored to the row's groups view, listing the
         * three groups for this user. This listener receives its dismissal.
         */
        @Override
        public void onClick(View v) {
            mixpanel.track("Group friend clicked", buildShareProperties("user", user + ""));
            groupPopup = new ListPopupWindow(getContext());
            groupPopup.setAdapter(new GroupPickerAdapter(user, familyIndicator, friendsIndicator, workIndicator));
            groupPopup.setAnchorView(anchorView);
            groupPopup.setWidth((int) DpUtils.dpToPx(getContext(), 160f));
            groupPopup.setHeight(ListPopupWindow.WRAP_CONTENT);
            groupPopup.setModal(true);
            groupPopup.setOnDismissListener(this);
            groupPopup.show();
        }

        @Override
        public void onDismiss() {
            // Group changes made in the popup are written to the database only here, when the
            // popup closes.
            MarkoDatabaseHelper.getInstance(getContext()).getUserDao().updateUser(user);
            groupPopup.dismiss();
        }
    }

    /**
     * Fixed three-row picker: position 0 is Family, 1 is Friends and 2 is Work. Rows carry no
     * items or ids; each row's position is stored in its tag so the shared click handler knows
     * which flag to change.
     */
    class GroupPickerAdapter extends BaseAdapter implements View.OnClickListener {

        private User user;

        private View familyIndicator;
        private View friendsIndicator;
        private View workIndicator;

        private GroupPickerAdapter(User user, View familyIndicator, View friendsIndicator, View workIndicator) {
            this.user = user;
            this.familyIndicator = familyIndicator;
            this.friendsIndicator = friendsIndicator;
            this.workIndicator = workIndicator;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused and fully relabelled for its position.
            CheckedTextView checkedTextView = (CheckedTextView) (convertView == null ?
                    inflater.inflate(R.layout.assign_to_group_item, parent, false) : convertView);
            checkedTextView.setTag(position);
            switch (position) {
                case 0:
                    checkedTextView.setText("Family");
                    if (user.isFamily()) {
                        checkedTextView.setChecked(true);
                    }
                    checkedTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.share_screen_groups_heart_icon, 0, 0, 0);
                    checkedTextView.setOnClickListener(this);
                    break;
                case 1:
                    checkedTextView.setText("Friends");
                    if (user.isFriends()) {
                        checkedTextView.setChecked(true);
                    }
                    checkedTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.share_screen_groups_people_icon, 0, 0, 0);
                    checkedTextView.setOnClickListener(this);
                    break;
                case 2:
                    checkedTextView.setText("Work");
                    if (user.isWork()) {
                        checkedTextView.setChecked(true);
                    }
                    checkedTextView.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.share_screen_groups_suitcase_icon, 0, 0, 0);
                    checkedTextView.setOnClickListener(this);
                    break;
            }
            return checkedTextView;
        }

        /**
         * Toggles the tapped row's check mark, copies the new state into the matching user flag
         * and shows or hides that row's indicator in the list at once. The database save waits
         * until the popup is dismissed.
         */
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            CheckedTextView checkedTextView = (CheckedTextView) v;
            checkedTextView.setChecked(!checkedTextView.isChecked());
            switch (position) {
                case 0:
                    user.setFamily(checkedTextView.isChecked());
                    if (user.isFamily()) {
                        familyIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        familyIndicator.setVisibility(View.GONE);
                    }
                    break;
                case 1:
                    user.setFriends(checkedTextView.isChecked());
                    if (user.isFriends()) {
                        friendsIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        friendsIndicator.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    user.setWork(checkedTextView.isChecked());
                    if (user.isWork()) {
                        workIndicator.setVisibility(View.VISIBLE);
                    }
                    else {
                        workIndicator.setVisibility(View.GONE);
                    }
            }
        }
    }

    /**
     * Unlike the app-sharing adapter's version, this one adds no "share" flag; only the given pair
     * is sent.
     */
    public JSONObject buildShareProperties(String property, String value) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(property, value);
        return new JSONObject(properties);
    }
}
