/*
 * Requests cost estimates for a customer, a set of categories, a period, a distance and an
 * insurance choice with a GET on CostEstimates. Each input becomes a query parameter; the longer
 * constructor adds the driver's birthday.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;

import java.util.Date;

public abstract class GetCostEstimates extends GsonRequest<EstimateResult> {
	
	public GetCostEstimates(RequestParameter requestParameter, Customer customer, String categoryIds, Date from, Date until, int km, boolean insurance) {
		// customer must be non-null, since getId() is called while building the URL inside the
		// super call. categoryIds goes through as one string.
		super(requestParameter, Method.GET, NAME, EstimateResult.class, newParam("customerId", customer.getId()), newParam("categoryIds", categoryIds), newParam("from", from), newParam("until", until), newParam("km", km), newParam("insurance", insurance));
	}

    /**
     * Same parameters in the same order as the shorter constructor, with driverBirthday appended
     * last.
     */
    public GetCostEstimates(RequestParameter requestParameter, Customer customer, String categoryIds, Date from, Date until, int km, boolean insurance, Date driverBirthday) {
        super(requestParameter, Method.GET, NAME, EstimateResult.class, newParam("customerId", customer.getId()), newParam("categoryIds", categoryIds), newParam("from", from), newParam("until", until), newParam("km", km), newParam("insurance", insurance), newParam("driverBirthday", driverBirthday));
    }
	
	private static final String NAME = "CostEstimates";

}
