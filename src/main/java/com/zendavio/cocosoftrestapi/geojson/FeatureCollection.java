package com.zendavio.cocosoftrestapi.geojson;

import java.util.ArrayList;

/**
 * A GeoJSON FeatureCollection; a geo fence comes as one per location.
 */
public class FeatureCollection {

	private ArrayList<Feature> features;

	public ArrayList<Feature> getFeatures() {
		return features;
	}
}
