package com.zendavio.cocosoftrestapi.geojson;

/**
 * Properties of a geo fence feature.
 */
public class Properties {

	private int locationId;

	public int getLocationId() {
		return locationId;
	}
}
