package com.zendavio.basebookingapp.layers;

import java.util.ArrayList;

/**
 * The elements of one layer. Equal per layer, so a set of cached LayerData holds one entry for
 * each layer.
 */
public class LayerData {

    Layer layer;
    private ArrayList<LayerElement> layerElements;

    public Layer getLayer() {
        return layer;
    }

    public ArrayList<LayerElement> getLayerElements() {
        return layerElements;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LayerData)) {
            return false;
        }
        Layer otherLayer = ((LayerData) o).layer;
        return layer == null ? otherLayer == null : layer.equals(otherLayer);
    }

    @Override
    public int hashCode() {
        return layer != null ? layer.hashCode() : 0;
    }
}
