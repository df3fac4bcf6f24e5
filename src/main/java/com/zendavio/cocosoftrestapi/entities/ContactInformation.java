/*
 * Holds a single read-only phone number, which stays null unless something sets the field.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class ContactInformation implements Serializable {

	private static final long serialVersionUID = -4418302217346905893L;

	private String phoneNumber;

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
