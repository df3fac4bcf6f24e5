package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class NavigationMenuConfiguration implements Serializable, Parcelable {

    /**
     * Parcelled in serialized form, which works because AdditionalContent is Serializable as well
     * as Parcelable.
     */
    private ArrayList<AdditionalContent> additionalContent;

    private Boolean startShowSocialLinks;

    private Boolean startShowRateButton;

    private String startFacebookPageId;

    private String startGooglePlusId;

    private String startTwitterName;

    private String startInstagramName;

    private String startEmailAddress;

    private String startEmailSubject;

    private String startEmailContent;

    private String copyright;

    /**
     * Returns the stored list, creating an empty one on first use, so callers' additions persist
     * in this object.
     */
    public ArrayList<AdditionalContent> getAdditionalContents() {
        if (additionalContent == null) {
            additionalContent = new ArrayList<>();
        }
        return additionalContent;
    }

    /**
     * Gives an empty string rather than null when no address is configured, so callers can test
     * isEmpty.
     */
    public String getStartEmailAddress() {
        if (startEmailAddress == null) {
            startEmailAddress = "";
        }
        return startEmailAddress;
    }

    public String getStartEmailContent() {
        if (startEmailContent == null) {
            startEmailContent = "";
        }
        return startEmailContent;
    }

    public String getStartEmailSubject() {
        if (startEmailSubject == null) {
            startEmailSubject = "";
        }
        return startEmailSubject;
    }

    public String getStartFacebookPageId() {
        if (startFacebookPageId == null) {
            startFacebookPageId = "";
        }
        return startFacebookPageId;
    }

    public String getStartGooglePlusId() {
        if (startGooglePlusId == null) {
            startGooglePlusId = "";
        }
        return startGooglePlusId;
    }

    /**
     * Unlike the other social fields, no default is applied, so null comes back when unset.
     */
    public String getStartInstagramName() {
        return startInstagramName;
    }

    /**
     * The rate button and social links are hidden by default.
     */
    public Boolean getStartShowRateButton() {
        if (startShowRateButton == null) {
            startShowRateButton = false;
        }
        return startShowRateButton;
    }

    public Boolean getStartShowSocialLinks() {
        if (startShowSocialLinks == null) {
            startShowSocialLinks = false;
        }
        return startShowSocialLinks;
    }

    public String getCopyright() {
        if (copyright == null) {
            copyright = "";
        }
        return copyright;
    }

    public String getStartTwitterName() {
        if (startTwitterName == null) {
            startTwitterName = "";
        }
        return startTwitterName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the parcel layout; the private constructor reads in the same
        // sequence.
        dest.writeValue(this.startShowSocialLinks);
        dest.writeValue(this.startShowRateButton);
        dest.writeString(this.startFacebookPageId);
        dest.writeString(this.startGooglePlusId);
        dest.writeString(this.startTwitterName);
        dest.writeString(this.startInstagramName);
        dest.writeString(this.startEmailAddress);
        dest.writeString(this.startEmailSubject);
        dest.writeString(this.startEmailContent);
        dest.writeString(this.copyright);
        dest.writeSerializable(this.additionalContent);
    }

    public NavigationMenuConfiguration() {
    }

    /**
     * Private, so parcelled instances are built only through CREATOR.
     */
    private NavigationMenuConfiguration(Parcel in) {
        this.startShowSocialLinks = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.startShowRateButton = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.startFacebookPageId = in.readString();
        this.startGooglePlusId = in.readString();
        this.startTwitterName = in.readString();
        this.startInstagramName = in.readString();
        this.startEmailAddress = in.readString();
        this.startEmailSubject = in.readString();
        this.startEmailContent = in.readString();
        this.copyright = in.readString();
        // Unchecked cast of the deserialized object; a null list written above reads back as null,
        // which getAdditionalContents replaces with an empty list.
        this.additionalContent = (ArrayList<AdditionalContent>) in.readSerializable();
    }

    public static final Parcelable.Creator<NavigationMenuConfiguration> CREATOR =
            new Parcelable.Creator<NavigationMenuConfiguration>() {
                @Override
                public NavigationMenuConfiguration createFromParcel(Parcel source) {
                    return new NavigationMenuConfiguration(source);
                }

                @Override
                public NavigationMenuConfiguration[] newArray(int size) {
                    return new NavigationMenuConfiguration[size];
                }
            };
}
