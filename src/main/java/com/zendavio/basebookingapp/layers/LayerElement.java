/*
 * A map point that the clustering library places by getPosition. No code here writes its fields,
 * and equality covers every field including both coordinates.
 */
package com.zendavio.basebookingapp.layers;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Arrays;

/**
 * One point of a layer, shown as a clustered marker with an info window.
 */
public class LayerElement implements ClusterItem {

    private int layerId;
    private String name;
    private String description;
    private String imageUrl;
    private double latitude;
    private double longitude;

    @Override
    public LatLng getPosition() {
        // Built anew on each call, so callers never share or alter a stored position object.
        return new LatLng(latitude, longitude);
    }

    public int getLayerId() {
        return layerId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The doubles are boxed and compared with Double.equals, so 0.0 and -0.0 differ while NaN
     * equals NaN.
     */
    private Object[] values() {
        return new Object[]{layerId, name, description, imageUrl, latitude, longitude};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LayerElement && Arrays.equals(values(), ((LayerElement) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }
}
