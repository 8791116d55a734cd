/*
 * Abstract base holding a person's identity and contact details, plus family, friends and work
 * group flags, a recent flag and a selection flag. The group flags form a three-bit index into two
 * eight-icon tables, so every combination picks one drawable. One email string may hold several
 * addresses joined by "#", and getEmails splits it into a list on demand. compareTo sorts selected
 * people first and then by name. The constructors fill different subsets of fields and leave the
 * rest at their defaults.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.alrero.unltd.mk.projectmarko.R;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public abstract class Person implements Comparable<Person> {

    private final String TAG = getClass().getSimpleName();
    /**
     * Ordered by index = family(1) + friends(2) + work(4): entry 0 has no group and entry 7 has
     * all three.
     */
    private static final int[] ICONS = new int[]{R.drawable.share_normal_check, R.drawable.share_family_check,
            R.drawable.share_friends_check, R.drawable.share_family_friends_check, R.drawable.share_work_check,
            R.drawable.share_family_work_check, R.drawable.share_friends_work_check, R.drawable.share_family_friends_work_check};
    /**
     * Same order as ICONS, with plus drawables in place of check ones.
     */
    private static final int[] ICONS_PLUS = new int[]{R.drawable.share_normal_plus, R.drawable.share_family_plus,
            R.drawable.share_friends_plus, R.drawable.share_family_friends_plus, R.drawable.share_work_plus,
            R.drawable.share_family_work_plus, R.drawable.share_friends_work_plus, R.drawable.share_family_friends_work_plus};
    private long id;
    private String name;
    private String email;
    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;
    private String photo;
    @Expose
    @SerializedName("updated_at")
    private String updated_at;

    @Expose
    @SerializedName("family")
    private boolean isFamily = false;
    @Expose
    @SerializedName("friends")
    private boolean isFriends = false;
    @Expose
    @SerializedName("work")
    private boolean isWork = false;

    @Expose
    @SerializedName("recent")
    private boolean isRecent = false;
    /**
     * Drives sort order: compareTo places selected people before unselected ones.
     */
    private boolean selected = false;

    /**
     * Starts empty and is filled lazily from email by getEmails.
     */
    private List<String> emails = new ArrayList<>();

    public Person(long id, String name, String email, String phoneNumber, String photo, String updated_at) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photo = photo;
        this.updated_at = updated_at;
    }

    protected Person(long id, String name, String email, String phoneNumber, String photo, String updated_at, boolean isFamily, boolean isFriends, boolean isWork) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photo = photo;
        this.updated_at = updated_at;
        this.isFamily = isFamily;
        this.isFriends = isFriends;
        this.isWork = isWork;
    }


    /**
     * id stays 0, updated_at stays null and all flags stay false.
     */
    public Person(String name, String email, String phoneNumber, String  photo){
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photo = photo;
    }

    protected Person(long id, String name, String email, String phoneNumber, String photo, boolean isFamily,
                     boolean isFriends, boolean isWork) {
        super();
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photo = photo;
        this.isFamily = isFamily;
        this.isFriends = isFriends;
        this.isWork = isWork;
    }


    /**
     * photo and updated_at stay null, and the flags stay false.
     */
    protected Person(long id, String name, String email, String phoneNumber) {
        super();
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public Person(String name) {
        super();
        this.name = name;
    }

    public Person(String name, String email, String phoneNumber) {
        super();
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public void setUpdatedAt(String updated_at) {
        this.updated_at = updated_at;
    }

    public boolean isRecent() {
        return isRecent;
    }

    public void setRecent(boolean recent) {
        isRecent = recent;
    }

    public boolean isFamily() {
        return isFamily;
    }

    public void setFamily(boolean fam) {
        isFamily = fam;
    }

    public boolean isFriends() {
        return isFriends;
    }

    public void setFriends(boolean friends) {
        isFriends = friends;
    }

    public boolean isWork() {
        return isWork;
    }

    public void setWork(boolean work) {
        isWork = work;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Rebuilds the list when it is null, or when it is empty while email has text. Otherwise it
     * returns the stored list as is, so a non-empty list set through setEmails wins over email. If
     * both emails and email are null, null is returned.
     */
    public List<String> getEmails() {

        if (emails == null || (emails != null && emails.size() == 0 && email != null && email.length() != 0)) {
            initializeEmails();
        }
        return this.emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    private void initializeEmails() {
        if (email != null) {
            emails = new ArrayList<String>();
            String[] bunch = email.split("#");
            for (String ea : bunch) {
                emails.add(ea);
            }
        }
    }

    /**
     * Adds the flag bits, so family and work give 1 + 4 = 5, the family-work check icon. The index
     * always falls in 0 to 7, inside the table.
     */
    public int getSelectedIconResource() {
        int index = 0;
        if (isFamily) {
            index = 1;
        }
        if (isFriends) {
            index += 2;
        }
        if (isWork) {
            index += 4;
        }
        return ICONS[index];
    }

    /**
     * Uses the same index as getSelectedIconResource, read from the plus table.
     */
    public int getSelectedIconResourcePlus() {
        int index = 0;
        if (isFamily) {
            index = 1;
        }
        if (isFriends) {
            index += 2;
        }
        if (isWork) {
            index += 4;
        }
        return ICONS_PLUS[index];
    }

    /**
     * Selected people come before unselected ones. Within the same selection state, names are
     * compared with String.compareTo, which is case-sensitive, so "Zoe" sorts before "adam". A
     * null name on either side throws a NullPointerException.
     */
    @Override
    public int compareTo(Person o) {
        if (this.isSelected() && !o.isSelected()) {
            return -1;
        }
        if (!this.isSelected() && o.isSelected()) {
            return 1;
        }
        return this.getName().compareTo(o.getName());
    }


    @Override
    public String toString() {
        return "Person{" +
                "TAG='" + TAG + '\'' +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", photo='" + photo + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", isFamily=" + isFamily +
                ", isFriends=" + isFriends +
                ", isWork=" + isWork +
                ", isRecent=" + isRecent +
                ", selected=" + selected +
                ", emails=" + emails +
                '}';
    }
}
