/*
 * Extends Person with contact-book data: a version, an owning user id, a contact id, two invite
 * flags and ids from three social networks. Each constructor passes the shared fields to a
 * matching Person constructor and creates empty phone and email lists. Fields that a constructor
 * does not take keep their defaults (0, false or null). Equality and hashing use contactId alone.
 */
package com.alrero.unltd.mk.projectmarko.model;

import java.util.ArrayList;

public class Contact extends Person {

    private int version;
    private long userId;
    private long contactId;
    private boolean invitedSms;
    private boolean invitedEmail;
    private String fbID;
    private String gPlusID;
    private String vkID;
    /**
     * transient keeps both lists out of Gson's JSON mapping.
     */
    private transient ArrayList<String> phoneNumbers;
    /**
     * Separate from Person's private emails list: getEmails and setEmails act on Person's list,
     * and this one is only read by toString.
     */
    private transient ArrayList<String> emails;

    public Contact(long id, String name, String email, String phoneNumber, String photo, boolean isFamily,
                   boolean isFriends, boolean isWork, int version, long userId, long contactId, boolean invitedSms,
                   boolean invitedEmail) {
        super(id, name, email, phoneNumber, photo, isFamily, isFriends, isWork);
        this.version = version;
        this.userId = userId;
        this.contactId = contactId;
        this.invitedSms = invitedSms;
        this.invitedEmail = invitedEmail;
        phoneNumbers = new ArrayList<>();
        emails = new ArrayList<>();
    }


    public Contact(String phonenum, boolean isFamily,
                   boolean isFriends, boolean isWork, String updatedAt) {
        // Uses id -1 and an empty name, email and photo; version, userId and contactId stay 0.
        super(-1, "", "", phonenum, "", updatedAt,  isFamily, isFriends, isWork);
        phoneNumbers = new ArrayList<>();
        emails = new ArrayList<>();
    }

    /* <<<<<<<<< This is for list of contacts from social network */
    public Contact(String idFb, String idGplus, String idVk, String name, String email, String photoUrl) {
        // This Person constructor sets only name, email, phone and photo, so id stays 0 and the
        // phone number is empty.
        super(name, email, "", photoUrl);
        this.fbID = idFb;
        this.gPlusID = idGplus;
        this.vkID = idVk;
        phoneNumbers = new ArrayList<>();
        emails = new ArrayList<>();
    }
    /* >>>>>> This is for list of contacts from social network */

    public Contact(String name) {
        // Only the name is set; contactId stays 0, so all contacts built this way are equal to one
        // another.
        super(name);
        phoneNumbers = new ArrayList<>();
        emails = new ArrayList<>();
    }

    public Contact(long id, String name, String email, String phoneNumber, String photo, int version, long userId, long contactId, String updated_at, String idFb, String idGplus, String idVk) {
        // The group flags and both invite flags stay false, since neither this constructor nor the
        // Person one it calls takes them.
        super(id, name, email, phoneNumber, photo, updated_at);
        this.version = version;
        this.userId = userId;
        this.contactId = contactId;
        phoneNumbers = new ArrayList<>();
        emails = new ArrayList<>();
        this.fbID = idFb;
        this.gPlusID = idGplus;
        this.vkID = idVk;

    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isInvitedSms() {
        return invitedSms;
    }

    public void setInvitedSms(boolean invitedSms) {
        this.invitedSms = invitedSms;
    }

    public boolean isInvitedEmail() {
        return invitedEmail;
    }

    public void setInvitedEmail(boolean invitedEmail) {
        this.invitedEmail = invitedEmail;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public boolean equals(Object o) {
        // Compares contactId only and ignores name, phone and social ids. Two contacts built
        // without a contactId both hold 0 and count as equal, which affects sets and list removal.
        return o instanceof Contact && ((Contact) o).getContactId() == (this.getContactId());
    }

    @Override
    public int hashCode() {
        // Casts the long to int, keeping the low 32 bits; contacts that are equal by contactId get
        // the same hash, as equals requires.
        return (int) this.getContactId();
    }

    public String getFbID() {
        return fbID;
    }

    public void setFbID(String fbID) {
        this.fbID = fbID;
    }

    public String getgPlusID() {
        return gPlusID;
    }

    public void setgPlusID(String gPlusID) {
        this.gPlusID = gPlusID;
    }

    public String getVkID() {
        return vkID;
    }

    public void setVkID(String vkID) {
        this.vkID = vkID;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "version=" + version +
                ", userId=" + userId +
                ", contactId=" + contactId +
                ", invitedSms=" + invitedSms +
                ", invitedEmail=" + invitedEmail +
                ", fbID='" + fbID + '\'' +
                ", gPlusID='" + gPlusID + '\'' +
                ", vkID='" + vkID + '\'' +
                ", phoneNumbers=" + phoneNumbers +
                ", emails=" + emails +
                '}';
    }
}
