/*
 * Fetches map elements for a customer with a GET on MapElements, either unbounded or for a
 * begin/end period. Both constructors turn off caching and share the parameter-name constants
 * below.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.Date;

public abstract class GetMapElements extends GsonRequest<ListResponse<MapElement>> {

	public GetMapElements(RequestParameter requestParameter, int customerId) {
		super(requestParameter, Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {}.getType(), newParam(CUSTOMER_ID, customerId));
		setShouldCache(false);
	}

    /**
     * begin and end are sent under the names from and until, not under their own names.
     */
    public GetMapElements(RequestParameter requestParameter, int customerId, Date begin, Date end) {
        super(requestParameter, Method.GET, MAP_ELEMENTS, new TypeToken<ListResponse<MapElement>>() {}.getType(), newParam(CUSTOMER_ID, customerId), newParam(FROM, begin), newParam(UNTIL, end));
        setShouldCache(false);
    }

	/**
	 * Shared by both constructors so the endpoint and key names stay the same for either call.
	 */
	private static final String MAP_ELEMENTS = "MapElements";
	private static final String CUSTOMER_ID = "customerId";
    private static final String FROM = "from";
    private static final String UNTIL = "until";

}
