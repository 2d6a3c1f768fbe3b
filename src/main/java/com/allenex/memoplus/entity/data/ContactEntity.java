/*
 * Parcelable contact made of name, number and email plus a UI checked flag. Equality is keyed on
 * number and name when a number is present, otherwise on email, and a contact can also be compared
 * with a plain String. Only the three text fields travel through a Parcel, so a rebuilt copy
 * always has checked false.
 */
package com.allenex.memoplus.entity.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactEntity implements Parcelable {

    public String name;
    public String number;
    public String email;
    public boolean checked;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * With a non-empty number, both number and name must match, and an empty name makes the result
     * false even against an identical contact; with no number, email alone decides, e.g. two
     * contacts with null numbers and email "x" are equal; with neither, the result is false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ContactEntity) {
            ContactEntity other = (ContactEntity) o;
            boolean result = false;
            if (number != null && !number.equals("")) {
                if (name != null && !name.equals("")) {
                    result = number.equals(other.number) && name.equals(other.name);
                } else {
                    result = false;
                }
            } else if (email != null && !email.equals("")) {
                result = email.equals(other.email);
            }
            return result;
        } else if (o instanceof String) {
            String str = o.toString();
            boolean result = false;
            if (number != null && !number.equals("")) {
                result = number.equals(str);
            } else if (email != null && !email.equals("")) {
                result = email.equals(str);
            }
            return result;
        }
        // Any other type falls back to Object identity.
        return super.equals(o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order name, number, email must stay the same as the read order in
     * createFromParcel, because Parcel values are read back by position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(email);
    }

    @Override
    public String toString() {
        return "Name:" + name + " Number:" + number + " Email:" + email;
    }
    public static final Parcelable.Creator<ContactEntity> CREATOR = new Parcelable.Creator<ContactEntity>() {

        @Override
        public ContactEntity createFromParcel(Parcel source) {
            ContactEntity entity = new ContactEntity();
            entity.setName(source.readString());
            entity.setNumber(source.readString());
            entity.setEmail(source.readString());
            return entity;
        }

        @Override
        public ContactEntity[] newArray(int size) {
            return new ContactEntity[size];
        }

    };
}
