/*
 * Sends reservation data as the body of a PUT request to that reservation's path, reading the
 * response as a string.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.PostReservationData;

public abstract class PutReservation extends GsonRequest<String> {

	public PutReservation(RequestParameter parameter, PostReservationData data) {
		super(parameter, Method.PUT, "Reservations/"+data.getReservationId(), String.class);
		setBodyObject(data);
	}

}
