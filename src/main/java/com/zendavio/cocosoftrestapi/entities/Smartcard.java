/*
 * Holds one smartcard record as a serializable value with read-only getters. Equality and hashing
 * use only id. toString prints every field.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Smartcard implements Serializable{

	private static final long serialVersionUID = 7841307410095452582L;
	
	private int id;
	private String name;
	/**
	 * The two serial numbers are kept apart as longs; nothing here relates one to the other.
	 */
	private long cocosSerialnumber;
	private long electronicalSerialnumber;
	private long userNumber;
	private char userExtension;
	private int organisationId;
	
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public long getCocosSerialnumber() {
		return cocosSerialnumber;
	}
	
	public long getElectronicalSerialnumber() {
		return electronicalSerialnumber;
	}
	
	public long getUserNumber() {
		return userNumber;
	}
	
	public char getUserExtension() {
		return userExtension;
	}
	
	public int getOrganisationId() {
		return organisationId;
	}

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id feeds the hash, matching equals; id 3 gives 34.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so subclasses never compare equal to a Smartcard.
		if (getClass() != obj.getClass())
			return false;
		Smartcard other = (Smartcard) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Smartcard [id=" + id + ", name=" + name + ", cocosSerialnumber=" + cocosSerialnumber
				+ ", electronicalSerialnumber=" + electronicalSerialnumber + ", userNumber=" + userNumber
				+ ", userExtension=" + userExtension + ", organisationId=" + organisationId + "]";
	}

}
