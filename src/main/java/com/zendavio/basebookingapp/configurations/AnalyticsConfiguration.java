/*
 * Holds the analytics settings and carries them between components as a Parcelable or
 * Serializable. A service counts as on when its key or tracker id is a non-empty string.
 * useAnalytics is true when either of the two is on, and the crash reporting flag reads as false
 * when unset. writeToParcel writes the three fields in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Analytics services are used only when their key or tracker id is configured, so a default
 * instance has all of them off.
 */
public class AnalyticsConfiguration implements Serializable, Parcelable {

    private String flurryApiKey;

    private String googleAnalyticsTrackerId;

    /**
     * Boxed, so a missing value stays null until getEnableCrashlytics first reads it.
     */
    private Boolean enableCrashlytics;

    public boolean useAnalytics() {
        // Crash reporting does not count here; it has its own flag.
        return useFlurry() || useGoogleAnalytics();
    }

    public boolean useFlurry() {
        return flurryApiKey != null && !flurryApiKey.isEmpty();
    }

    public boolean useGoogleAnalytics() {
        return googleAnalyticsTrackerId != null && !googleAnalyticsTrackerId.isEmpty();
    }

    public String getFlurryApiKey() {
        return flurryApiKey;
    }

    public String getGoogleAnalyticsTrackerId() {
        return googleAnalyticsTrackerId;
    }

    public Boolean getEnableCrashlytics() {
        if (enableCrashlytics == null) {
            // Stores the default on first read, so later parcels carry false instead of null.
            enableCrashlytics = false;
        }
        return enableCrashlytics;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.flurryApiKey);
        dest.writeString(this.googleAnalyticsTrackerId);
        // writeValue keeps null apart from false, which a primitive boolean write could not do.
        dest.writeValue(this.enableCrashlytics);
    }

    public AnalyticsConfiguration() {
    }

    protected AnalyticsConfiguration(Parcel in) {
        this.flurryApiKey = in.readString();
        this.googleAnalyticsTrackerId = in.readString();
        // Must mirror the write order: two strings, then the boxed flag read with the Boolean
        // class loader.
        this.enableCrashlytics = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * The platform uses this to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<AnalyticsConfiguration> CREATOR = new Parcelable.Creator<AnalyticsConfiguration>() {
        @Override
        public AnalyticsConfiguration createFromParcel(Parcel source) {
            return new AnalyticsConfiguration(source);
        }

        @Override
        public AnalyticsConfiguration[] newArray(int size) {
            return new AnalyticsConfiguration[size];
        }
    };
}
