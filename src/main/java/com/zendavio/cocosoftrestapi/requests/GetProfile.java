/*
 * Fetches the Profile with a GET, optionally asking the server to include one customer. Caching is
 * left at the Volley default here, unlike in GetExtendedProfile.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Profile;

public abstract class GetProfile extends GsonRequest<Profile> {
	
	public GetProfile(RequestParameter requestParameter) {
		super(requestParameter, Method.GET, NAME, Profile.class);
	}

    /**
     * lastSelectedCustomerId is sent as the includeCustomer parameter.
     */
    public GetProfile(RequestParameter requestParameter, Integer lastSelectedCustomerId) {
        super(requestParameter, Method.GET, NAME, Profile.class, newParam("includeCustomer", lastSelectedCustomerId));
    }

    private static final String NAME = "Profile";
}
