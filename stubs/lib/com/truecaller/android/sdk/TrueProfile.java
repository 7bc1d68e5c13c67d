package com.truecaller.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Truecaller SDK's TrueProfile: the profile a Truecaller user shares.
 */
public final class TrueProfile implements Parcelable {
    public String payload;
    public String signature;
    public String firstName;
    public String lastName;
    public String phoneNumber;
    public String countryCode;
    public String email;

    public TrueProfile() {
    }

    private TrueProfile(Parcel in) {
        payload = in.readString();
        signature = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        phoneNumber = in.readString();
        countryCode = in.readString();
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(payload);
        out.writeString(signature);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(phoneNumber);
        out.writeString(countryCode);
        out.writeString(email);
    }

    public static final Creator<TrueProfile> CREATOR = new Creator<TrueProfile>() {
        @Override
        public TrueProfile createFromParcel(Parcel in) {
            return new TrueProfile(in);
        }

        @Override
        public TrueProfile[] newArray(int size) {
            return new TrueProfile[size];
        }
    };
}
