/*
 * A Parcelable and Serializable type with no fields, so its parcel form is empty in both
 * directions.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Carried with the general configuration and parcelled with it; the app reads none of its values.
 */
public class DemoCredentials implements Serializable, Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, and the Parcel constructor reads nothing, so a parcel holding this object
     * stays aligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public DemoCredentials() {
    }

    protected DemoCredentials(Parcel in) {
    }

    /**
     * The platform looks up CREATOR to rebuild the object; each call returns a new empty instance.
     */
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
