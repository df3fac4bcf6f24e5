/*
 * Fetches the Profile with optional extras selected by boolean flags and a locale, and turns off
 * Volley's response cache. Both constructors send the same flags, and the second adds
 * includeCustomer for a chosen customer.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Profile;

import java.util.Locale;

public abstract class GetExtendedProfile extends GsonRequest<Profile> {

    public GetExtendedProfile(RequestParameter requestParameter, boolean includeInactiveCustomer, boolean includeReservationsForCustomers, boolean includeProviderConfiguration, Locale locale) {
        // Each flag is turned into "true" or "false" with String.valueOf before newParam, so the
        // query gets explicit text values.
        super(requestParameter, Method.GET, NAME, Profile.class,
                newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
                newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
                newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
                newParam("locale", locale)
        );
        // Turning off caching means each call reads the server again rather than reusing a stored
        // Profile.
        setShouldCache(false);
    }

    /**
     * lastSelectedCustomerId is a boxed Integer and is passed to newParam as is, as
     * includeCustomer.
     */
    public GetExtendedProfile(RequestParameter requestParameter, Integer lastSelectedCustomerId, boolean includeInactiveCustomer, boolean includeReservationsForCustomers, boolean includeProviderConfiguration, Locale locale) {
        super(requestParameter, Method.GET, NAME, Profile.class,
                newParam("includeCustomer", lastSelectedCustomerId),
                newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
                newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
                newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
                newParam("locale", locale)
        );
        setShouldCache(false);
    }

    private static final String NAME = "Profile";

}
