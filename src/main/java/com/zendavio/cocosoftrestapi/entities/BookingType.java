/*
 * Pairs a booking type's id with a default flag; ReservationRequest sends that id as
 * reservationType, and toString prints both fields.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class BookingType implements Serializable {

	private static final long serialVersionUID = -1825740183392866071L;

	private int id;
	private boolean isDefault;

	public int getId() {
		return id;
	}

	public boolean isDefault() {
		return isDefault;
	}

	@Override
	public String toString() {
		return "BookingType [id=" + id + ", isDefault=" + isDefault + "]";
	}
}
