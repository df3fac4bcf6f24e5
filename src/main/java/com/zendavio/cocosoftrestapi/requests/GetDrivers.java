/*
 * Lists the drivers of one customer with a GET on Customers/{customerId}/Drivers, decoded as a
 * ListResponse of Driver.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;

public abstract class GetDrivers extends GsonRequest<ListResponse<Driver>> {

	public GetDrivers(RequestParameter requestParameter, int customerId) {
		super(requestParameter, Method.GET, "Customers/" + customerId + "/Drivers", new TypeToken<ListResponse<Driver>>() {}.getType());
	}
	
}
