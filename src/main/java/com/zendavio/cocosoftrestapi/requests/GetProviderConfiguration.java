/*
 * Fetches the ProviderConfiguration for a given locale with a GET, passing the locale as a query
 * parameter.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;

import java.util.Locale;

public abstract class GetProviderConfiguration extends GsonRequest<ProviderConfiguration> {
	
	public GetProviderConfiguration(RequestParameter requestParameter, Locale locale) {
		super(requestParameter, Method.GET, NAME, ProviderConfiguration.class, newParam("locale", locale));
	}

	private static final String NAME = "ProviderConfiguration";

}
