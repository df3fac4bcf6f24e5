/*
 * Fetches one reservation by id with a GET on Reservations/{id}.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Reservation;

public abstract class GetReservation extends GsonRequest<Reservation> {
	
	public GetReservation(RequestParameter requestParameter, int id) {
		super(requestParameter, Method.GET, NAME + "/" + id, Reservation.class);
	}
	
	private static final String NAME = "Reservations";

}
