/*
 * Holds map display settings: start center and zoom, how many offers an extract shows, cluster
 * marker size and colors for free, question and reserved states, and geofence stroke and fill.
 * Numeric and boolean getters fill a null field with a default and store it. Color getters parse a
 * string on every call and fall back to a fixed Android color when it is missing or unparseable,
 * storing nothing. Parcelling writes and reads the fields in one shared order.
 */
package com.zendavio.basebookingapp.configurations;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapConfiguration implements Serializable, Parcelable {

    private Integer mapStartZoom;

    private Integer mapOffersInExtract;

    /**
     * Expected as [latitude, longitude]; only indexes 0 and 1 are read.
     */
    private ArrayList<Double> mapStartLatLngCenter;

    private Integer clusterMarkerSize;

    private Boolean clusterMarkerShowSize;

    private Integer geoFenceStrokeWidth;

    private Boolean paintClusterMarker;

    /**
     * Color strings take any form Color.parseColor accepts, such as "#RRGGBB", "#AARRGGBB" or a
     * color name.
     */
    private String clusterMarkerFreeOuterColor;

    private String clusterMarkerFreeInnerColor;

    private String clusterMarkerFreeTextColor;

    private String clusterMarkerQuestionOuterColor;

    private String clusterMarkerQuestionInnerColor;

    private String clusterMarkerQuestionTextColor;

    private String clusterMarkerReservedOuterColor;

    private String clusterMarkerReservedInnerColor;

    private String clusterMarkerReservedTextColor;

    private String geoFenceFillColor;

    private String geoFenceStrokeColor;

    public Boolean getClusterMarkerShowSize() {
        if (clusterMarkerShowSize == null) {
            clusterMarkerShowSize = false;
        }
        return clusterMarkerShowSize;
    }

    public Integer getClusterMarkerSize() {
        if (clusterMarkerSize == null) {
            clusterMarkerSize = 50;
        }
        return clusterMarkerSize;
    }

    public Integer getGeoFenceStrokeWidth() {
        if (geoFenceStrokeWidth == null) {
            geoFenceStrokeWidth = 4;
        }
        return geoFenceStrokeWidth;
    }

    public Integer getMapOffersInExtract() {
        if (mapOffersInExtract == null) {
            mapOffersInExtract = 5;
        }
        return mapOffersInExtract;
    }

    /**
     * A null list or one with fewer than two entries makes get throw, and the catch replaces both
     * values, so [52.5] yields (50.0, 8.0), not a mix of configured and default.
     */
    public LatLng getMapStartLatLngCenter() {
        Double lat, lng;
        try {
            lat = mapStartLatLngCenter.get(0);
            lng = mapStartLatLngCenter.get(1);
        } catch (Exception e) {
            lat = 50.0;
            lng = 8.0;
        }
        return new LatLng(lat, lng);
    }

    /**
     * Default zoom level is 10 when unset.
     */
    public Integer getMapStartZoom() {
        if (mapStartZoom == null) {
            mapStartZoom = 10;
        }
        return mapStartZoom;
    }

    /**
     * Color.parseColor throws on null or an unknown string and the catch turns that into the
     * fallback, so "#00FF00" parses while null gives Color.GREEN. Nothing is cached, so parsing
     * repeats on each call.
     */
    public int getClusterMarkerFreeInnerColor() {
        try {
            return Color.parseColor(clusterMarkerFreeInnerColor);
        } catch (Exception ignored) {
        }
        return Color.GREEN;
    }

    public int getClusterMarkerFreeOuterColor() {
        try {
            return Color.parseColor(clusterMarkerFreeOuterColor);
        } catch (Exception ignored) {
        }
        return Color.GREEN;
    }

    public int getClusterMarkerFreeTextColor() {
        try {
            return Color.parseColor(clusterMarkerFreeTextColor);
        } catch (Exception ignored) {
        }
        return Color.GREEN;
    }

    /**
     * Question-state colors fall back to yellow.
     */
    public int getClusterMarkerQuestionInnerColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionInnerColor);
        } catch (Exception ignored) {
        }
        return Color.YELLOW;
    }

    public int getClusterMarkerQuestionOuterColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionOuterColor);
        } catch (Exception ignored) {
        }
        return Color.YELLOW;
    }

    public int getClusterMarkerQuestionTextColor() {
        try {
            return Color.parseColor(clusterMarkerQuestionTextColor);
        } catch (Exception ignored) {
        }
        return Color.YELLOW;
    }

    /**
     * Reserved-state colors fall back to gray.
     */
    public int getClusterMarkerReservedInnerColor() {
        try {
            return Color.parseColor(clusterMarkerReservedInnerColor);
        } catch (Exception ignored) {
        }
        return Color.GRAY;
    }

    public int getClusterMarkerReservedOuterColor() {
        try {
            return Color.parseColor(clusterMarkerReservedOuterColor);
        } catch (Exception ignored) {
        }
        return Color.GRAY;
    }

    public int getClusterMarkerReservedTextColor() {
        try {
            return Color.parseColor(clusterMarkerReservedTextColor);
        } catch (Exception ignored) {
        }
        return Color.GRAY;
    }

    public Boolean getPaintClusterMarker() {
        if (paintClusterMarker == null) {
            paintClusterMarker = false;
        }
        return paintClusterMarker;
    }

    /**
     * Geofence fill falls back to blue and stroke, below, to dark gray.
     */
    public int getGeoFenceFillColor() {
        try {
            return Color.parseColor(geoFenceFillColor);
        } catch (Exception ignored) {
        }
        return Color.BLUE;
    }

    public int getGeoFenceStrokeColor() {
        try {
            return Color.parseColor(geoFenceStrokeColor);
        } catch (Exception ignored) {
        }
        return Color.DKGRAY;
    }

    /**
     * Leaves every field null, so each getter returns its default.
     */
    public MapConfiguration() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Boxed values go through writeValue so null is kept and getter defaults still apply after
        // unparcelling; this order must match the parcel constructor.
        dest.writeValue(this.mapStartZoom);
        dest.writeValue(this.mapOffersInExtract);
        dest.writeList(this.mapStartLatLngCenter);
        dest.writeValue(this.clusterMarkerSize);
        dest.writeValue(this.clusterMarkerShowSize);
        dest.writeValue(this.geoFenceStrokeWidth);
        dest.writeValue(this.paintClusterMarker);
        dest.writeString(this.clusterMarkerFreeOuterColor);
        dest.writeString(this.clusterMarkerFreeInnerColor);
        dest.writeString(this.clusterMarkerFreeTextColor);
        dest.writeString(this.clusterMarkerQuestionOuterColor);
        dest.writeString(this.clusterMarkerQuestionInnerColor);
        dest.writeString(this.clusterMarkerQuestionTextColor);
        dest.writeString(this.clusterMarkerReservedOuterColor);
        dest.writeString(this.clusterMarkerReservedInnerColor);
        dest.writeString(this.clusterMarkerReservedTextColor);
        dest.writeString(this.geoFenceFillColor);
        dest.writeString(this.geoFenceStrokeColor);
    }

    protected MapConfiguration(Parcel in) {
        this.mapStartZoom = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mapOffersInExtract = (Integer) in.readValue(Integer.class.getClassLoader());
        // Always starts from a fresh empty list; if a null list was written nothing is added, and
        // the center getter later falls back to its default.
        this.mapStartLatLngCenter = new ArrayList<Double>();
        // Elements are Doubles, so the boot class loader of List is enough to read them.
        in.readList(this.mapStartLatLngCenter, List.class.getClassLoader());
        this.clusterMarkerSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.clusterMarkerShowSize = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.geoFenceStrokeWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.paintClusterMarker = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.clusterMarkerFreeOuterColor = in.readString();
        this.clusterMarkerFreeInnerColor = in.readString();
        this.clusterMarkerFreeTextColor = in.readString();
        this.clusterMarkerQuestionOuterColor = in.readString();
        this.clusterMarkerQuestionInnerColor = in.readString();
        this.clusterMarkerQuestionTextColor = in.readString();
        this.clusterMarkerReservedOuterColor = in.readString();
        this.clusterMarkerReservedInnerColor = in.readString();
        this.clusterMarkerReservedTextColor = in.readString();
        this.geoFenceFillColor = in.readString();
        this.geoFenceStrokeColor = in.readString();
    }

    public static final Parcelable.Creator<MapConfiguration> CREATOR = new Parcelable.Creator<MapConfiguration>() {
        @Override
        public MapConfiguration createFromParcel(Parcel source) {
            return new MapConfiguration(source);
        }

        @Override
        public MapConfiguration[] newArray(int size) {
            return new MapConfiguration[size];
        }
    };
}
