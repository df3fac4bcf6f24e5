package com.zendavio.cocosoftrestapi.geojson;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A GeoJSON Polygon: the first ring is the outline, the others are holes. Each position is
 * [longitude, latitude], as GeoJSON has it.
 */
public class Geometry {

	private double[][][] coordinates;

	/**
	 * Empty when the polygon has no rings.
	 */
	public ArrayList<LatLng> getPolygonOuterPoints() {
		if (coordinates == null || coordinates.length == 0) {
			return new ArrayList<LatLng>();
		}
		return toLatLngs(coordinates[0]);
	}

	public ArrayList<ArrayList<LatLng>> getPolygonInnerPoints() {
		ArrayList<ArrayList<LatLng>> result = new ArrayList<ArrayList<LatLng>>();
		if (coordinates != null) {
			for (int i = 1; i < coordinates.length; i++) {
				result.add(toLatLngs(coordinates[i]));
			}
		}
		return result;
	}

	private static ArrayList<LatLng> toLatLngs(double[][] ring) {
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		for (double[] position : ring) {
			result.add(new LatLng(position[1], position[0]));
		}
		return result;
	}
}
