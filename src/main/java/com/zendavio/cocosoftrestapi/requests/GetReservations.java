/*
 * Lists reservations with a GET on Reservations, decoded as a ListResponse, with caching turned
 * off in every constructor. Two constructors page with limit and offset; the other two ask only
 * for reservations changed within a number of seconds, optionally leaving out cancelled ones. The
 * customer filter is optional in both styles.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Reservation;

public abstract class GetReservations extends GsonRequest<ListResponse<Reservation>> {

	/**
	 * Paging for one customer. The overloads differ only in arity and a trailing boolean, so
	 * swapped int arguments still compile and send the wrong values.
	 */
	public GetReservations(RequestParameter requestParameter, int customerId, int limit, int offset) {
		super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {}.getType(), newParam("customerId", customerId), newParam("limit", limit), newParam("offset", offset));
		setShouldCache(false);
	}

	/**
	 * Paging across all customers the login can see, with no customerId parameter.
	 */
	public GetReservations(RequestParameter requestParameter, int limit, int offset) {
		super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {}.getType(), newParam("limit", limit), newParam("offset", offset));
		setShouldCache(false);
	}

    /**
     * Changes within the last N seconds for one customer; for example, 300 asks for reservations
     * changed within the last five minutes.
     */
    public GetReservations(RequestParameter requestParameter, int customerId, int onlyWithChangesWithinLastXSeconds, boolean excludeCancelled) {
        super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {}.getType(),
                newParam("customerId", customerId),
                newParam("excludeCancelled", excludeCancelled),
                newParam("onlyWithChangesWithinLastXSeconds", onlyWithChangesWithinLastXSeconds));
        setShouldCache(false);
    }

    /**
     * Same change filter without a customer; the parameters are put in a different order than in
     * the overload above.
     */
    public GetReservations(RequestParameter requestParameter, int onlyWithChangesWithinLastXSeconds, boolean excludeCancelled) {
        super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Reservation>>() {}.getType(),
                newParam("onlyWithChangesWithinLastXSeconds", onlyWithChangesWithinLastXSeconds),
                newParam("excludeCancelled", excludeCancelled));
        setShouldCache(false);
    }

	private static final String NAME = "Reservations";

}
