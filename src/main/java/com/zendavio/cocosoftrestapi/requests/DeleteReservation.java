/*
 * Deletes one reservation by sending a DELETE to Reservations/{id}, with the id in the path; the
 * second constructor also passes a callcenter comment as a query parameter. Subclasses supply the
 * response and error callbacks.
 */
package com.zendavio.cocosoftrestapi.requests;

public abstract class DeleteReservation extends GsonRequest<String> {

	public DeleteReservation(RequestParameter requestParameter, int reservationId) {
		super(requestParameter, Method.DELETE, "Reservations/" + reservationId, String.class);
	}

    /**
     * DeleteReservation request with additional callcenter comment parameter.
     *
     * @param requestParameter
     * @param reservationId
     * @param callcenterComment
     */
    public DeleteReservation(RequestParameter requestParameter, int reservationId, String callcenterComment) {
        // The comment travels as a URL parameter, not as a body, so no setBodyObject call is
        // needed for DELETE.
        super(requestParameter, Method.DELETE, "Reservations/" + reservationId, String.class, newParam("callcenterComment", callcenterComment));
    }

}
