/*
 * Draws the map markers for one layer on top of the maps-utils DefaultClusterRenderer. A single
 * element gets the layer's normal or selected drawable, depending on whether it equals the
 * fragment's currently selected cluster item. A cluster gets either a named layer drawable,
 * optionally with its element count painted on it, or a bitmap generated from the layer's colours
 * and size. Clustering is turned off while the camera sits exactly at the fragment's maximum zoom.
 */
package com.zendavio.basebookingapp.layers;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.basebookingapp.tools.Tools;

public class LayerElementRenderer extends DefaultClusterRenderer<LayerElement> {

    private AbstractMapFragment mapFragment;
    private Layer layer;

    public LayerElementRenderer(AbstractMapFragment mapFragment, GoogleMap map, Layer layer, ClusterManager<LayerElement> clusterManager) {
        // The renderer needs a Context, and it takes it from the fragment's parent rather than
        // from the fragment itself.
        super(mapFragment.getParent(), map, clusterManager);
        this.mapFragment = mapFragment;
        this.layer = layer;
    }

    /**
     * Sets the marker icon depending on whether the element is selected
     */
    @Override
    protected void onBeforeClusterItemRendered(LayerElement layerElement, MarkerOptions markerOptions) {

        // Recognizes if selectedItem
        boolean selected = layerElement.equals(mapFragment.getSelectedClusterItem());

        // Both names must be set; if either is null, the marker keeps whatever default icon the
        // base renderer assigns.
        if (layer.getIconName() != null && layer.getIconSelectedName() != null) {
            markerOptions.icon(getBitmapDescriptorForLayerElement(selected));

        }
    }

    /**
     * Resolves the drawable id through the layer on every call, using the parent activity as the
     * context for the lookup.
     */
    public BitmapDescriptor getBitmapDescriptorForLayerElement(boolean selected) {
        if (selected) {
            return BitmapDescriptorFactory.fromResource(layer.getIconSelectedDrawableId(mapFragment.getParent()));
        } else {
            return BitmapDescriptorFactory.fromResource(layer.getIconDrawableId(mapFragment.getParent()));
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<LayerElement> cluster, MarkerOptions markerOptions) {
        if (layer.getClusterIconName() != null) {
            // getIdentifier finds the drawable by name in the app's package and returns 0 when no
            // drawable has that name.
            int clusterDrawableId =
                    mapFragment.getResources().getIdentifier(
                        layer.getClusterIconName(), "drawable",
                        mapFragment.getParent().getPackageName());
            // Here the count, e.g. "12", is drawn onto the named drawable in the layer's text
            // colour, which is parsed from a colour string.
            if (layer.isShowClusterMarkerSize()) {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        Tools.drawTextToBitmap(mapFragment.getParent(), Color.parseColor(layer.getClusterMarkerTextColor()), clusterDrawableId, "" + cluster.getSize())));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(clusterDrawableId));
            }
        } else {
            // With no cluster drawable configured, the bitmap is built from the layer's text,
            // inner and outer colours and its size, and an empty string is passed when the count
            // should not be shown.
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                Tools.drawTextToBitmap(mapFragment.getParent(), layer.getClusterMarkerTextColor(), layer.getClusterMarkerInnerColor(),
                layer.getClusterMarkerOuterColor(), layer.getClusterMarkerSize(), layer.isShowClusterMarkerSize() ? "" + cluster.getSize() : "")));
        }
    }

    /**
     * Clusters of two or more elements are grouped unless the last camera zoom equals the maximum
     * exactly. For example, zoom 21 with a maximum of 21 returns false, so every element is drawn
     * on its own. If no camera position is known yet, normal clustering applies.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // No clustering at maximum zoom level
        return mapFragment.getLastCameraPosition() == null || mapFragment.getLastCameraPosition().zoom != mapFragment.getMaxZoomLevel() ?
                cluster.getSize() > 1 : false;
    }
}
