/*
 * Fetches the offers made for one reservation request with a GET on ReservationOffers, filtered by
 * requestId, and bypasses the response cache.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

public abstract class GetReservationOffers extends GsonRequest<ListResponse<ReservationOffer>> {

	public GetReservationOffers(RequestParameter requestParameter, int requestId) {
		super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<ReservationOffer>>() {}.getType(), newParam("requestId", requestId));
		// Offers are always read fresh from the server rather than from the Volley cache.
		setShouldCache(false);
	}

	private static final String NAME = "ReservationOffers";

}
