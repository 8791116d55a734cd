/*
 * Holds the Facebook-specific profile fields on top of the shared SocialPerson data, so they can
 * travel in an Android Parcel and be compared. writeToParcel and the private Parcel constructor
 * handle the same seven strings in the same order, and FacebookPersonCreator rebuilds instances
 * through the public constructor. equals and hashCode use only those seven fields, while toString
 * also shows the inherited id, name, avatarURL, profileURL and email.
 */
package com.github.torvotia.asne.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.torvotia.asne.core.persons.SocialPerson;

import unnamed.FacebookPersonCreator;

/**
 * Easy to get different fields from Person
 * 
 * Fields are equal to field for User from facebook.
 */
public class FacebookPerson extends SocialPerson implements Parcelable {

	/**
	 * The user's first name.
	 */
	public String firstName;

	/**
	 * The user's middle name
	 */
	public String middleName;

	/**
	 * The users last name
	 */
	public String lastName;

	/**
	 * The user's gender
	 */
	public String gender;

	/**
	 * The user's birthday
	 */
	public String birthday;

	/**
	 * The user's city
	 */
	public String city;

	public String verified;

	/**
	 * The creator argument is ignored; it only gives FacebookPersonCreator a public way to reach
	 * the private Parcel constructor.
	 */
	public FacebookPerson(Parcel in, FacebookPersonCreator creator) {
		this(in);
	}

	/**
	 * Reads must stay in the order writeToParcel writes, because a Parcel carries no field names.
	 * Swapping two lines would put each value into the other field. Inherited SocialPerson fields
	 * are not read here.
	 */
	private FacebookPerson(Parcel in) {		
		firstName = in.readString();
		middleName = in.readString();
		lastName = in.readString();
		gender = in.readString();
		birthday = in.readString();
		city = in.readString();
		verified = in.readString();
	}

	public FacebookPerson() {

	}

	public int describeContents() {
		// The parcel holds only strings and no special objects such as file descriptors, so the
		// flags are 0.
		return 0;
	}

	/**
	 * The flags argument is not used, and each string is written as is, null included.
	 */
	public void writeToParcel(Parcel dest, int i) {		
		dest.writeString(firstName);
		dest.writeString(middleName);
		dest.writeString(lastName);
		dest.writeString(gender);
		dest.writeString(birthday);
		dest.writeString(city);
		dest.writeString(verified);
	}

	/**
	 * Android looks up this static field by the name CREATOR when it unparcels the class.
	 */
	public static final Parcelable.Creator<FacebookPerson> CREATOR = new FacebookPersonCreator();

    @Override
    public boolean equals(Object o) {
        boolean res;
        if(this==o)
            res = true;
        else if(o==null || !(o instanceof FacebookPerson)) {
            res = false;
        } else {
            FacebookPerson facebookPerson = (FacebookPerson) o;
            // Each field matches when both values are null or both are equal; one null and one set
            // means unequal, and once res is false every later step keeps it false. Inherited
            // fields are not compared, so two people with different ids but the same seven fields
            // are equal.
            res = (this.firstName!=null && this.firstName.equals(facebookPerson.firstName) || this.firstName == null && facebookPerson.firstName == null);
            res = res && (this.middleName!=null && this.middleName.equals(facebookPerson.middleName) || this.middleName == null && facebookPerson.middleName == null);
            res = res && (this.lastName!=null && this.lastName.equals(facebookPerson.lastName) || this.lastName == null && facebookPerson.lastName == null);
            res = res && (this.gender!=null && this.gender.equals(facebookPerson.gender) || this.gender == null && facebookPerson.gender == null);
            res = res && (this.birthday!=null && this.birthday.equals(facebookPerson.birthday) || this.birthday == null && facebookPerson.birthday == null);
            res = res && (this.city!=null && this.city.equals(facebookPerson.city) || this.city == null && facebookPerson.city == null);
            res = res && (this.verified!=null && this.verified.equals(facebookPerson.verified) || this.verified == null && facebookPerson.verified == null);
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, with null counting as 0 and int overflow wrapping.
        // Example: every field null except verified = "a" gives 97, because every earlier term is 0.
        int result = firstName != null ? firstName.hashCode() : 0;
        result = 31 * result + (middleName != null ? middleName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (gender != null ? gender.hashCode() : 0);
        result = 31 * result + (birthday != null ? birthday.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        result = 31 * result + (verified != null ? verified.hashCode() : 0);
        return result;
    }

    /**
     * Unlike equals, this prints the inherited fields too, and null values appear as the text
     * null.
     */
    public String toString(){
        return "FacebookPerson{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", avatarURL='" + avatarURL + '\'' +
                    ", profileURL='" + profileURL + '\'' +
                    ", email='" + email + '\'' +
                    ", firstName='" + firstName + '\'' +
                    ", middleName='" + middleName + '\'' +
                    ", lastName='" + lastName + '\'' +
                    ", gender='" + gender + '\'' +
                    ", birthday='" + birthday + '\'' +
                    ", city='" + city + '\'' +
                    ", verified='" + verified + '\'' +
                '}';
    }
}
