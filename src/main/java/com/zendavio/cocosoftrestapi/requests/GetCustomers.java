/*
 * Pages through customers with a GET on Customers, decoding a ListResponse of Customer. Both
 * constructors send includeInactive, limit and offset; the second adds a query term in front of
 * them.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;

public abstract class GetCustomers extends GsonRequest<ListResponse<Customer>> {

	public GetCustomers(RequestParameter requestParameter, boolean includeInactive, int limit, int offset) {
		// The anonymous TypeToken subclass keeps the generic ListResponse<Customer> type, which a
		// plain Class object cannot carry, so the Type-based GsonRequest constructor is used.
		super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Customer>>() {}.getType(), newParam("includeInactive", includeInactive), newParam("limit", limit), newParam("offset", offset));
	}

    public GetCustomers(RequestParameter requestParameter, String query, boolean includeInactive, int limit, int offset) {
        super(requestParameter, Method.GET, NAME, new TypeToken<ListResponse<Customer>>() {}.getType(), newParam("query", query), newParam("includeInactive", includeInactive), newParam("limit", limit), newParam("offset", offset));
    }
	
	private static final String NAME = "Customers";

}
