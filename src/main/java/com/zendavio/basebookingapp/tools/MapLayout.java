package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.zendavio.basebookingapp.enums.MapMode;
import com.zendavio.basebookingapp.layers.Layer;

import java.util.ArrayList;

/**
 * Holds all information to determine the current layout of the map.
 * Used to call {@link GoogleMap#setMapType(int)} and {@link GoogleMap#setTrafficEnabled(boolean)}.
 * Also holds the currently visible layers.
 *
 */
public class MapLayout {

    private MapMode mapMode;
    private boolean showTraffic;
    private ArrayList<Integer> visibleMapLayers;

    public MapLayout(MapMode mapMode, boolean showTraffic, ArrayList<Integer> visibleMapLayers){
        this.mapMode = mapMode;
        this.showTraffic = showTraffic;
        this.visibleMapLayers = visibleMapLayers;
    }

    /**
     * Returns the current {@link MapMode}. Returns {@link MapMode#Normal}
     * if no {@link MapMode} is stored.
     *
     * @return the {@link MapMode}
     */
    public MapMode getMapMode() {
        // The default is written back into the field, so later calls return Normal without
        // checking again.
        if(mapMode == null){
            // default!
            mapMode = MapMode.Normal;
        }
        return mapMode;
    }

    /**
     * Helper method to get the internal int value of {@link MapMode}
     *
     * @return the internal google map type
     */
    public int getGoogleMapType(){
        switch (getMapMode()) {
            case Normal:
                return GoogleMap.MAP_TYPE_NORMAL;
            case Satellite:
                return GoogleMap.MAP_TYPE_SATELLITE;
            case Hybrid:
                return GoogleMap.MAP_TYPE_HYBRID;
            // Any MapMode other than the three listed returns -1 instead of a GoogleMap type
            // constant.
            default:
                return -1;
        }
    }

    /**
     * Gets the {@link ArrayList} with all currently visible {@link Layer Layer's}.
     * If no layer is set, all layers which are marked as "default active" are being returned.
     *
     * @param layerList all layers
     * @return the {@link ArrayList} with all visible layers
     */
    public ArrayList<Integer> getVisibleMapLayers(ArrayList<Layer> layerList) {
        // The defaults are built only on the first call while the list is null, from the layerList
        // passed then. Later calls return that cached list even if a different layerList is given.
        // An empty layerList yields an empty list, and that list is kept. The returned list is the
        // internal one, so changes made by the caller change this layout.
        if(visibleMapLayers == null){
            // default!
            visibleMapLayers = new ArrayList<Integer>();
            for (Layer layer : layerList) {
                if (layer.isDefaultActiveInNewReservation()) {
                    visibleMapLayers.add(layer.getId());
                }
            }
        }
        return visibleMapLayers;
    }

    public boolean isShowTraffic() {
        return showTraffic;
    }
}
