/*
 * Creates a reservation request by POSTing a ReservationRequest as JSON to ReservationRequests. It
 * passes the new id, as an int, to deliverRequestId.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.ReservationRequest;

public abstract class PostReservationRequest extends GsonRequest<String>{

	public PostReservationRequest(RequestParameter requestParameter, ReservationRequest request) {
		super(requestParameter, Method.POST, "ReservationRequests", String.class);
		setBodyObject(request);
	}
	
	/**
	 * Return the id of the created reservation request.
	 * @param reservationRequestId
	 */
	public abstract void deliverRequestId(int reservationRequestId);
	
	@Override
	protected void deliverResponse(String reservationRequestId) {
		// The Integer is auto-unboxed to int, and a null or non-numeric id throws
		// NumberFormatException first.
		deliverRequestId(Integer.valueOf(reservationRequestId));
	};

}
