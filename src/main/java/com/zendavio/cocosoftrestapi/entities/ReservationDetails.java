/*
 * Read-only flags for optional booking fields, plus the ridesharing destination behaviour object,
 * which its getter creates when the object is missing.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Which optional fields the booking screens show.
 */
public class ReservationDetails implements Serializable {

	private static final long serialVersionUID = -7751324308914622873L;

	private RidesharingDestinationFieldBehaviour ridesharingDestinationFieldBehaviour;
	private boolean ridesharingAcceptDefault;
	private boolean insuranceFieldVisible;

	/**
	 * Never returns null; a missing value shows neither field.
	 */
	public RidesharingDestinationFieldBehaviour getRidesharingDestinationFieldBehaviour() {
		// Fills the field with a default-built instance and keeps it, so later calls return that
		// same object and a serialized copy carries it.
		if (ridesharingDestinationFieldBehaviour == null) {
			ridesharingDestinationFieldBehaviour = new RidesharingDestinationFieldBehaviour();
		}
		return ridesharingDestinationFieldBehaviour;
	}

	public boolean isRidesharingAcceptDefault() {
		return ridesharingAcceptDefault;
	}

	public boolean isInsuranceFieldVisible() {
		return insuranceFieldVisible;
	}
}
