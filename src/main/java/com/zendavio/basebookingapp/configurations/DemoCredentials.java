package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A demo login carried with the general configuration.
 */
public class DemoCredentials implements Serializable, Parcelable {

    private String username;

    private String password;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.username);
        dest.writeString(this.password);
    }

    public DemoCredentials() {
    }

    protected DemoCredentials(Parcel in) {
        this.username = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<DemoCredentials> CREATOR = new Parcelable.Creator<DemoCredentials>() {
        @Override
        public DemoCredentials createFromParcel(Parcel source) {
            return new DemoCredentials(source);
        }

        @Override
        public DemoCredentials[] newArray(int size) {
            return new DemoCredentials[size];
        }
    };
}
