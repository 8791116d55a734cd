/*
 * Rebuilds FacebookPerson objects from a Parcel by handing the parcel and this creator to
 * FacebookPerson's own constructor, and gives the framework empty arrays of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.torvotia.asne.facebook.FacebookPerson;

/**
 * FacebookPerson's Parcelable creator.
 */
public class FacebookPersonCreator implements Parcelable.Creator<FacebookPerson> {

    @Override
    public FacebookPerson createFromParcel(Parcel in) {
        return new FacebookPerson(in, this);
    }

    @Override
    public FacebookPerson[] newArray(int size) {
        return new FacebookPerson[size];
    }
}
