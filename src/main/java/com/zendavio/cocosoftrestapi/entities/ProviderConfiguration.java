/*
 * Serializable provider settings: name, currency symbol, free-floating mode, reservation
 * parameters and details, custom fields, global key-value settings, versions and contact details.
 * Apart from getReservationDetails, nothing in the class assigns a field, so the values come from
 * whatever deserializes it.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class ProviderConfiguration implements Serializable {
	private static final long serialVersionUID = 4437459310745609936L;
	
	private String name;
	private String currencySymbol;
	
	private FreeFloatingMode freeFloatingMode;
	private ReservationParameter reservationParameter;
	private ReservationDetails reservationDetails;
	private ArrayList<CustomField> customFields;
	private Map<String, String> globalSettings;
	private Versions versions;
	private ContactInformation contactInformation;

	public String getName() {
		return name;
	}

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public FreeFloatingMode getFreeFloatingMode() {
		return freeFloatingMode;
	}

	public ReservationParameter getReservationParameter() {
		return reservationParameter;
	}

	public ArrayList<CustomField> getCustomFields() {
		return customFields;
	}

	public Map<String, String> getGlobalSettings() {
		return globalSettings;
	}
	
	public Versions getVersions() {
		return versions;
	}

    public ContactInformation getContactInformation() {
        return contactInformation;
    }

    /**
     * Never returns null: a missing ReservationDetails is replaced by a default instance and kept,
     * so later calls get that same object.
     */
    public ReservationDetails getReservationDetails() {
	    if(reservationDetails == null) {
            reservationDetails = new ReservationDetails();
        }
        return reservationDetails;
    }
}
