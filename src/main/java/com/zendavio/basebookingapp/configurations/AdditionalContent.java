/*
 * Holds one extra content entry: a title or title resource name, its kind from
 * AdditionalContentType, a value string and whether it opens externally or internally. It travels
 * as Serializable or Parcelable; the parcel form stores the two enums as ordinals, with -1 for
 * null.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AdditionalContent implements Serializable, Parcelable {

    public enum OpeningMode {

        external, internal

    }

    private String title;

    /**
     * Neither constructor sets this; within this class only the parcel constructor fills it.
     */
    private String titleResourceName;

    private AdditionalContentType type;

    private String value;

    private OpeningMode openingMode;

    public String getValue() {
        return value;
    }

    public String getTitleResourceName() {
        return titleResourceName;
    }

    public String getTitle() {
        return title;
    }

    public AdditionalContentType getType() {
        return type;
    }

    public OpeningMode getOpeningMode() {
        return openingMode;
    }

    /**
     * Leaves every field null.
     */
    public AdditionalContent() {
    }

    public AdditionalContent(String title, AdditionalContentType type, String value, OpeningMode mode) {
        this.title = title;
        this.type = type;
        this.value = value;
        this.openingMode = mode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.titleResourceName);
        // Enums are written as their ordinal, with -1 standing for null, so EMAIL becomes 1;
        // reordering enum constants changes how existing parcels decode.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.value);
        dest.writeInt(this.openingMode != null ? this.openingMode.ordinal() : -1);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    protected AdditionalContent(Parcel in) {
        this.title = in.readString();
        this.titleResourceName = in.readString();
        int tmpType = in.readInt();
        // -1 maps back to null; any other value indexes values(), so 1 yields EMAIL.
        this.type = tmpType == -1 ? null : AdditionalContentType.values()[tmpType];
        this.value = in.readString();
        int tmpOpeningMode = in.readInt();
        this.openingMode = tmpOpeningMode == -1 ? null : OpeningMode.values()[tmpOpeningMode];
    }

    public static final Creator<AdditionalContent> CREATOR = new Creator<AdditionalContent>() {
        @Override
        public AdditionalContent createFromParcel(Parcel source) {
            return new AdditionalContent(source);
        }

        @Override
        public AdditionalContent[] newArray(int size) {
            return new AdditionalContent[size];
        }
    };
}
