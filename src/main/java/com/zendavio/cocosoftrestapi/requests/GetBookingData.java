/*
 * Loads BookingData for one customer with a GET on BookingData, either for a from/until range or
 * with only customerId sent.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.BookingData;

import java.util.Date;

public abstract class GetBookingData extends GsonRequest<BookingData> {
	
	public GetBookingData(RequestParameter requestParameter, int customerId, Date from, Date until) {
		super(requestParameter, Method.GET, NAME, BookingData.class, newParam("customerId", customerId), newParam("from", from), newParam("until", until));
	}

    /**
     * Omits from and until entirely rather than sending empty values, leaving the range to the
     * server.
     */
    public GetBookingData(RequestParameter requestParameter, int customerId) {
        super(requestParameter, Method.GET, NAME, BookingData.class, newParam("customerId", customerId));
    }
	
	private static final String NAME = "BookingData";

}
