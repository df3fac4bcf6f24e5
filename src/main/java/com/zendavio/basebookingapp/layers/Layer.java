/*
 * Holds one map layer's configuration, and no constructor or setter writes its fields, so they
 * come only from the parsed layer definition. Drawable names turn into resource ids at runtime
 * through getIdentifier. equals and hashCode read the same value array, which keeps them
 * consistent with each other.
 */
package com.zendavio.basebookingapp.layers;

import android.content.Context;

import java.util.Arrays;

/**
 * A map layer as defined in assets/layers.json: where its data comes from and how its elements
 * and clusters are drawn. Names of icons and placeholders are drawable names, titleName is a
 * string resource name. Two layers are equal when all their fields are.
 */
public class Layer {

    private int id;
    private String titleName;
    private String dataUrl;
    private boolean defaultActiveInNewReservation;
    private String iconName;
    private String iconSelectedName;
    private String clusterIconName;
    private boolean showClusterMarkerSize;
    private String clusterMarkerTextColor;
    private String clusterMarkerInnerColor;
    private String clusterMarkerOuterColor;
    private int clusterMarkerSize;
    private String imagePlaceholderName;

    public int getId() {
        return id;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public boolean isDefaultActiveInNewReservation() {
        return defaultActiveInNewReservation;
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconSelectedName() {
        return iconSelectedName;
    }

    /**
     * getIdentifier looks the name up at runtime and returns 0 when no drawable has that name, so
     * a mistyped iconName yields 0 rather than an exception.
     */
    public int getIconDrawableId(Context context) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Same lookup for the selected-state icon, and 0 likewise means no such drawable.
     */
    public int getIconSelectedDrawableId(Context context) {
        return context.getResources().getIdentifier(iconSelectedName, "drawable", context.getPackageName());
    }

    public String getClusterIconName() {
        return clusterIconName;
    }

    public boolean isShowClusterMarkerSize() {
        return showClusterMarkerSize;
    }

    public String getClusterMarkerTextColor() {
        return clusterMarkerTextColor;
    }

    public String getClusterMarkerInnerColor() {
        return clusterMarkerInnerColor;
    }

    public String getClusterMarkerOuterColor() {
        return clusterMarkerOuterColor;
    }

    public int getClusterMarkerSize() {
        return clusterMarkerSize;
    }

    public String getImagePlaceholderName() {
        return imagePlaceholderName;
    }

    /**
     * Lists every field once in a fixed order. equals and hashCode both use this array, so a new
     * field must be added here, or two layers that differ only in that field compare equal.
     */
    private Object[] values() {
        return new Object[]{id, titleName, dataUrl, defaultActiveInNewReservation, iconName, iconSelectedName,
                clusterIconName, showClusterMarkerSize, clusterMarkerTextColor, clusterMarkerInnerColor,
                clusterMarkerOuterColor, clusterMarkerSize, imagePlaceholderName};
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares element by element with equals. Strings compare by content, boxed
        // numbers compare by value, and a null field matches only null.
        return o instanceof Layer && Arrays.equals(values(), ((Layer) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
