/*
 * Holds the three account values for image uploads and carries them between components as a
 * Parcelable or Serializable. areValid checks that all three are set. writeToParcel writes the
 * strings in one fixed order, and the Parcel constructor reads them in that same order.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The account QuestionActivity uploads answer images to.
 */
public class CloudinaryCredentials implements Serializable, Parcelable {

    private String cloudName;

    private String apiKey;

    private String apiSecret;

    /**
     * True only when cloud name, api key and api secret are all non-empty.
     */
    public boolean areValid() {
        // Null counts the same as empty. Each null test comes first, so isEmpty is never called on
        // null. For example, an empty secret with the other two set gives false.
        return cloudName != null && !cloudName.isEmpty()
                && apiKey != null && !apiKey.isEmpty()
                && apiSecret != null && !apiSecret.isEmpty();
    }

    public String getCloudName() {
        return cloudName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cloudName);
        dest.writeString(this.apiKey);
        // Order here is cloud name, key, secret; the Parcel constructor depends on it.
        dest.writeString(this.apiSecret);
    }

    public CloudinaryCredentials() {
    }

    protected CloudinaryCredentials(Parcel in) {
        this.cloudName = in.readString();
        this.apiKey = in.readString();
        // Reads in write order; swapping two lines would mix up the key and the secret without any
        // error.
        this.apiSecret = in.readString();
    }

    /**
     * The platform calls this to rebuild the credentials from a parcel.
     */
    public static final Parcelable.Creator<CloudinaryCredentials> CREATOR = new Parcelable.Creator<CloudinaryCredentials>() {
        @Override
        public CloudinaryCredentials createFromParcel(Parcel source) {
            return new CloudinaryCredentials(source);
        }

        @Override
        public CloudinaryCredentials[] newArray(int size) {
            return new CloudinaryCredentials[size];
        }
    };
}
