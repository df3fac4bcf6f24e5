/*
 * GeoJSON feature holding its Geometry and Properties, read through getters only.
 */
package com.zendavio.cocosoftrestapi.geojson;

public class Feature {

	private Geometry geometry;
	private Properties properties;

	public Geometry getGeometry() {
		return geometry;
	}

	public Properties getProperties() {
		return properties;
	}
}
