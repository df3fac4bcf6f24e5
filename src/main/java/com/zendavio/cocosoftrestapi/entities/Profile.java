/*
 * A read-only holder of the system user, the customers and the availableCustomers count. An
 * extended profile also carries the provider configuration and current reservations, and
 * isExtended tells which kind this is.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * The logged in user. An extended profile also carries the provider configuration and the current
 * reservations.
 */
public class Profile {

	private Systemuser systemuser;
	private ArrayList<Customer> customers;
	/**
	 * A plain stored count, not derived from the size of the customers list.
	 */
	private int availableCustomers;
	private boolean extended;
	private ProviderConfiguration providerConfiguration;
	private ArrayList<Reservation> currentReservations;

	public Systemuser getSystemuser() {
		return systemuser;
	}

	public ArrayList<Customer> getCustomers() {
		return customers;
	}

	public int getAvailableCustomers() {
		return availableCustomers;
	}

	public boolean isExtended() {
		return extended;
	}

	public ProviderConfiguration getProviderConfiguration() {
		return providerConfiguration;
	}

	public ArrayList<Reservation> getCurrentReservations() {
		return currentReservations;
	}
}
