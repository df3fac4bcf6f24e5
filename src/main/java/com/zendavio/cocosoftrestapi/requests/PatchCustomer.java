/*
 * Updates one customer with a PATCH on Customers/{id}, sending PatchCustomerData as the JSON body
 * and decoding the updated Customer.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.PatchCustomerData;

public abstract class PatchCustomer extends GsonRequest<Customer> {

	public PatchCustomer(RequestParameter requestParameter, int customerId, PatchCustomerData patchCustomerData) {
		super(requestParameter, Method.PATCH, "Customers/" + customerId, Customer.class);
		// The body is serialized only when Volley calls getBody.
		setBodyObject(patchCustomerData);
	}

}
