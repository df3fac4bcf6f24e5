/*
 * Loads GeoJSON FeatureCollections for the given locations with a GET on GeoFences, decoded as a
 * ListResponse, and bypasses the response cache.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;

public abstract class GetGeoFences extends GsonRequest<ListResponse<FeatureCollection>> {

	public GetGeoFences(RequestParameter requestParameter, String locationIds) {
		// locationIds is passed as one preformatted string rather than a list.
		super(requestParameter, Method.GET, "GeoFences", new TypeToken<ListResponse<FeatureCollection>>() {}.getType(), newParam("locationIds", locationIds));
		setShouldCache(false);
	}

}
