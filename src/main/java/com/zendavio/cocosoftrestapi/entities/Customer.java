/*
 * Holds a customer's id, name, state, main driver id and driver list. The two-argument constructor
 * sets only id and name and leaves state, main driver and drivers null. toString prints every
 * field, including each driver.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomerState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Equality and hashing rest on id alone, so separately loaded copies of one customer are equal.
 */
public class Customer implements Serializable {

	private static final long serialVersionUID = -3702658194467021530L;

	private int id;
	private String name;
	private CustomerState state;
	private String mainDriverId;
	private ArrayList<Driver> drivers;

	public Customer() {
	}

	public Customer(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CustomerState getState() {
		return state;
	}

	public String getMainDriverId() {
		return mainDriverId;
	}

	public ArrayList<Driver> getDrivers() {
		return drivers;
	}

	@Override
	public String toString() {
		return "Customer [id=" + id + ", name=" + name + ", state=" + state
				+ ", mainDriverId=" + mainDriverId + ", drivers=" + drivers + "]";
	}

	@Override
	public int hashCode() {
		// Only id is mixed in, so the hash is 31 + id; for example, id 7 gives 38.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals a Customer.
		if (getClass() != obj.getClass())
			return false;
		Customer other = (Customer) obj;
		if (id != other.id)
			return false;
		return true;
	}
}
