/*
 * Extends the shared Person fields with the backend account data: names, global id, API token,
 * social network ids, and home and work places. The constructors build on one another, from a bare
 * account up to a full stored friend whose group flags go through Person's setters. Equality and
 * hashing use globalId only. isUserInGroups reads both the inherited group flags and the local
 * contact and Facebook fields to test the friend filters.
 */
package com.alrero.unltd.mk.projectmarko.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A person with an account on the backend: the current user (local id 1) or a friend tasks are
 * shared with. globalId is the backend's id.
 */
public class User extends Person {
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String apiToken;
    private int globalId;
    private boolean inContacts;
    private boolean toBeUpdated;
    private String fbID;
    private String gPlusID;
    private String vkID;
    private Place homePlace;
    private Place workPlace;
    /**
     * transient keeps the created tasks out of Gson serialization. The list starts empty and is
     * filled through the live reference the getter returns.
     */
    private transient List<Task> createdTasks = new ArrayList<>();

    /**
     * Hands email and phone number to Person, with null as its first argument. No local id is
     * given here.
     */
    public User(String firstName, String lastName, String phoneNumber, String email, int globalId) {
        super(null, email, phoneNumber);
        this.firstName = firstName;
        this.lastName = lastName;
        this.globalId = globalId;
    }

    public User(String firstName, String lastName, String phoneNumber, String email, String apiToken, int globalId) {
        this(firstName, lastName, phoneNumber, email, globalId);
        this.apiToken = apiToken;
    }

    /**
     * Same as the first constructor, but it also hands Person the local id.
     */
    public User(long id, String firstName, String lastName, String phoneNumber, String email, int globalId) {
        super(id, null, email, phoneNumber);
        this.firstName = firstName;
        this.lastName = lastName;
        this.globalId = globalId;
    }

    public User(long id, String firstName, String lastName, String phoneNumber, String email, int globalId,
                String apiToken, String fbID, String gPlusID, String vkID) {
        this(id, firstName, lastName, phoneNumber, email, globalId);
        this.apiToken = apiToken;
        this.fbID = fbID;
        this.gPlusID = gPlusID;
        this.vkID = vkID;
    }

    /**
     * Builds a stored friend. Photo, group flags and updatedAt go through Person's setters,
     * apiToken is left null, and inContacts is set last.
     */
    public User(long id, String firstName, String lastName, String phoneNumber, String email, int globalId,
                String photo, boolean family, boolean friends, boolean work, boolean inContacts, String updatedAt,
                String fbID, String gPlusID, String vkID) {
        this(id, firstName, lastName, phoneNumber, email, globalId, null, fbID, gPlusID, vkID);
        setPhoto(photo);
        setFamily(family);
        setFriends(friends);
        setWork(work);
        setUpdatedAt(updatedAt);
        this.inContacts = inContacts;
    }

    /**
     * First and last name joined by a space; the first name alone when there is no last name.
     */
    @Override
    public String getName() {
        // A null or empty last name gives the first name alone. First name A with last name B
        // gives "A B".
        if (lastName == null || lastName.length() == 0) {
            return firstName;
        }
        return firstName + " " + lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * The name the user goes by on MarkO, as the backend sends it.
     */
    public void setNameOnMarkO(String name) {
        // Overwrites firstName only. lastName is kept, so getName still appends it when it is set.
        this.firstName = name;
    }

    public String getApiToken() {
        return apiToken;
    }

    public int getGlobalId() {
        return globalId;
    }

    public void setGlobalId(int globalId) {
        this.globalId = globalId;
    }

    public boolean isInContacts() {
        return inContacts;
    }

    public void setInContacts(boolean inContacts) {
        this.inContacts = inContacts;
    }

    public boolean isToBeUpdated() {
        return toBeUpdated;
    }

    public void setToBeUpdated(boolean toBeUpdated) {
        this.toBeUpdated = toBeUpdated;
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public String getGPlusID() {
        return gPlusID;
    }

    public void setGPlusID(String gPlusID) {
        this.gPlusID = gPlusID;
    }

    public String getVkID() {
        return vkID;
    }

    public void setVkID(String vkID) {
        this.vkID = vkID;
    }

    public Place getHome() {
        return homePlace;
    }

    public void setHome(Place home) {
        this.homePlace = home;
    }

    public Place getWork() {
        return workPlace;
    }

    public void setWork(Place work) {
        this.workPlace = work;
    }

    public List<Task> getCreatedTasks() {
        return createdTasks;
    }

    /**
     * Group ids as the friend filters tag them: 1 recent, 2 family, 3 friends, 4 work,
     * 6 on Facebook, 7 in the phone book. True when the user is in any of them.
     */
    public boolean isUserInGroups(List<Integer> groups) {
        // Returns true on the first matching group, so the order of the list does not change the
        // result. An empty list gives false, and ids other than 1 to 4, 6 and 7 never match. For
        // example, groups 2 and 7 give true for a user who is not marked family but is in the
        // phone book.
        for (int group : groups) {
            if ((group == 1 && isRecent()) || (group == 2 && isFamily()) || (group == 3 && isFriends())
                    || (group == 4 && isWork()) || (group == 6 && fbID != null) || (group == 7 && inContacts)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Two users are equal when their backend ids match, even if their local ids differ.
        // hashCode returns that same int, so the two stay consistent.
        return o instanceof User && ((User) o).globalId == globalId;
    }

    @Override
    public int hashCode() {
        return globalId;
    }

    @Override
    public String toString() {
        return "User{id=" + getId() + ", globalId=" + globalId + ", firstName='" + firstName + "', lastName='"
                + lastName + "', email='" + getEmail() + "', phoneNumber='" + getPhoneNumber() + "'}";
    }
}
