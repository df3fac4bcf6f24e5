/*
 * Creates a reservation by POSTing PostReservationData as JSON to Reservations. It turns the
 * String id taken from the 201 Location header into an int for subclasses.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.PostReservationData;

public abstract class PostReservation extends GsonRequest<String> {

	public PostReservation(RequestParameter requestParameter, PostReservationData postReservationData) {
		super(requestParameter, Method.POST, "Reservations", String.class);
		setBodyObject(postReservationData);
	}
	
	/**
	 * Return the id of the created reservation.
	 * @param reservationId
	 */
	protected abstract void deliverResponse(int reservationId);
	
	@Override
	protected void deliverResponse(String reservationId) {
		// The id must be a decimal string; a null or non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		deliverResponse(Integer.valueOf(reservationId).intValue());
	};

}
