package com.zendavio.cocosoftrestapi.requests;

import android.util.Pair;

import com.zendavio.cocosoftrestapi.entities.PostReservationData;

public abstract class PutReservation extends GsonRequest<String> {

	public PutReservation(RequestParameter parameter, PostReservationData data) {
		// The reservation id from data forms the URL path, so data must be non-null, and the same
		// object is sent as the body.
		super(parameter, 2, "Reservations/"+data.getReservationId(), String.class, new Pair[0]);
		setBodyObject(data);
	}

}
