/*
 * Holds app-wide settings: the server base URL, request timeout and retries, feature switches,
 * logo and privacy URLs, extra login content and Cloudinary and demo credentials. Most getters
 * replace a null field with a default and store it back, so the first read fixes the value for
 * that object. Apart from a parcel, nothing in this class sets the private fields. writeToParcel
 * and the parcel constructor share one field order, and boxed fields keep null through the round
 * trip so defaults still apply afterwards.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneralConfiguration implements Serializable, Parcelable {

    /**
     * 30 * 1000 = 30000; getTimeout returns this when no timeout is configured.
     */
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    public static final int DEFAULT_RETRIES = 1;

    /**
     * Public, so direct readers can see null, while getAdditionalValuesLogin never returns null.
     */
    public ArrayList<AdditionalContent> additionalValuesLogin;

    private String baseUrl;

    private String placesApiKey;

    /**
     * getVcsTimeout defaults this to 30, not to the 30000 used for timeout.
     */
    private Integer vcsTimeout;

    private Boolean packageVcs;

    private Boolean enableStartDirectly;

    private Boolean showBookConfirmation;

    private Boolean showStartDirectlyConfirmation;

    private Boolean usePrices;

    private Boolean loadEstimateJustInTime;

    private Boolean showZeroFuelLevel;

    private Boolean useKM;

    private String loginLogoUrl;

    private String menuLogoUrl;

    private String contactLogoUrl;

    private String privacyUrl;

    private Integer timeout;

    private Integer retries;

    private Integer distanceMaxValue;

    private Boolean enableCloudinary;

    /**
     * Reached only through getCloudinaryCredentials, which hides it unless enableCloudinary is
     * true.
     */
    private CloudinaryCredentials cloudinaryCredentials;

    private DemoCredentials demoCredentials;

    /**
     * Appends a trailing slash once and keeps it in the field, so a value ending in "api" becomes
     * "api/" and later calls return it unchanged; null stays null.
     */
    public String getBaseUrl() {
        if (baseUrl == null) {
            return null;
        }
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        return baseUrl;
    }

    /**
     * A null switch counts as off and is stored as false.
     */
    public Boolean getEnableCloudinary() {
        if (enableCloudinary == null) {
            enableCloudinary = false;
        }
        return enableCloudinary;
    }

    /**
     * True only when Cloudinary is enabled, credentials exist and they report themselves valid.
     */
    public boolean hasValidCloudinaryCredentials() {
        return (getEnableCloudinary() && getCloudinaryCredentials() != null && getCloudinaryCredentials().areValid());
    }

    /**
     * Returns null whenever enableCloudinary is null or false, even if credentials were loaded.
     */
    public CloudinaryCredentials getCloudinaryCredentials() {
        if (getEnableCloudinary()) {
            return cloudinaryCredentials;
        }
        return null;
    }

    public Boolean getPackageVcs() {
        if (packageVcs == null) {
            packageVcs = false;
        }
        return packageVcs;
    }

    public Integer getVcsTimeout() {
        if (vcsTimeout == null) {
            vcsTimeout = 30;
        }
        return vcsTimeout;
    }

    public String getPlacesApiKey() {
        return placesApiKey;
    }

    public Boolean getEnableStartDirectly() {
        if (enableStartDirectly == null) {
            enableStartDirectly = false;
        }
        return enableStartDirectly;
    }

    public Boolean getUsePrices() {
        if (usePrices == null) {
            usePrices = false;
        }
        return usePrices;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public Integer getRetries() {
        if (retries == null) {
            retries = DEFAULT_RETRIES;
        }
        return retries;
    }

    public Integer getTimeout() {
        if (timeout == null) {
            timeout = DEFAULT_TIMEOUT;
        }
        return timeout;
    }

    /**
     * Unlike most switches here, showZeroFuelLevel and useKM default to true.
     */
    public Boolean getShowZeroFuelLevel() {
        if (showZeroFuelLevel == null) {
            showZeroFuelLevel = true;
        }
        return showZeroFuelLevel;
    }

    /**
     * Returns a primitive; the null check above ensures unboxing has a value.
     */
    public boolean getUseKM() {
        if (useKM == null) {
            useKM = true;
        }
        return useKM;
    }

    public Boolean getLoadEstimateJustInTime() {
        if (loadEstimateJustInTime == null) {
            loadEstimateJustInTime = false;
        }
        return loadEstimateJustInTime;
    }

    public Boolean getShowBookConfirmation() {
        if (showBookConfirmation == null) {
            showBookConfirmation = false;
        }
        return showBookConfirmation;
    }

    public Boolean getShowStartDirectlyConfirmation() {
        if (showStartDirectlyConfirmation == null) {
            showStartDirectlyConfirmation = false;
        }
        return showStartDirectlyConfirmation;
    }

    public String getLoginLogoUrl() {
        return loginLogoUrl;
    }

    public String getMenuLogoUrl() {
        return menuLogoUrl;
    }

    /**
     * Creates and stores an empty list on first call when none was configured, so callers need no
     * null check and their additions stay in this object.
     */
    public ArrayList<AdditionalContent> getAdditionalValuesLogin() {
        if (additionalValuesLogin == null) {
            additionalValuesLogin = new ArrayList<>();
        }
        return additionalValuesLogin;
    }

    public String getContactLogoUrl() {
        return contactLogoUrl;
    }

    /**
     * Defaults to 100 when unset and returns a primitive int.
     */
    public int getDistanceMaxValue() {
        if (distanceMaxValue == null) {
            distanceMaxValue = 100;
        }
        return distanceMaxValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order defines the parcel layout. Boxed fields use writeValue so null survives and
        // getter defaults still work after unparcelling.
        dest.writeTypedList(this.additionalValuesLogin);
        dest.writeString(this.baseUrl);
        dest.writeString(this.placesApiKey);
        dest.writeValue(this.vcsTimeout);
        dest.writeValue(this.packageVcs);
        dest.writeValue(this.enableStartDirectly);
        dest.writeValue(this.showBookConfirmation);
        dest.writeValue(this.showStartDirectlyConfirmation);
        dest.writeValue(this.usePrices);
        dest.writeValue(this.loadEstimateJustInTime);
        dest.writeValue(this.showZeroFuelLevel);
        dest.writeValue(this.useKM);
        dest.writeString(this.loginLogoUrl);
        dest.writeString(this.menuLogoUrl);
        dest.writeString(this.contactLogoUrl);
        dest.writeString(this.privacyUrl);
        dest.writeValue(this.timeout);
        dest.writeValue(this.retries);
        dest.writeValue(this.distanceMaxValue);
        dest.writeValue(this.enableCloudinary);
        // Nested credentials are written with flags 0 and may be null; readParcelable gives null
        // back.
        dest.writeParcelable(this.cloudinaryCredentials, 0);
        dest.writeParcelable(this.demoCredentials, 0);
    }

    public GeneralConfiguration() {
    }

    protected GeneralConfiguration(Parcel in) {
        // Gives null when writeTypedList was handed null, which getAdditionalValuesLogin then
        // replaces.
        this.additionalValuesLogin = in.createTypedArrayList(AdditionalContent.CREATOR);
        this.baseUrl = in.readString();
        this.placesApiKey = in.readString();
        this.vcsTimeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.packageVcs = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.enableStartDirectly = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showBookConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showStartDirectlyConfirmation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.usePrices = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loadEstimateJustInTime = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.showZeroFuelLevel = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.useKM = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.loginLogoUrl = in.readString();
        this.menuLogoUrl = in.readString();
        this.contactLogoUrl = in.readString();
        this.privacyUrl = in.readString();
        this.timeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.retries = (Integer) in.readValue(Integer.class.getClassLoader());
        this.distanceMaxValue = (Integer) in.readValue(Integer.class.getClassLoader());
        this.enableCloudinary = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cloudinaryCredentials = in.readParcelable(CloudinaryCredentials.class.getClassLoader());
        this.demoCredentials = in.readParcelable(DemoCredentials.class.getClassLoader());
    }

    public static final Parcelable.Creator<GeneralConfiguration> CREATOR = new Parcelable.Creator<GeneralConfiguration>() {
        @Override
        public GeneralConfiguration createFromParcel(Parcel source) {
            return new GeneralConfiguration(source);
        }

        @Override
        public GeneralConfiguration[] newArray(int size) {
            return new GeneralConfiguration[size];
        }
    };
}
