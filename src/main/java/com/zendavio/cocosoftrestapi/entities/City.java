/*
 * A read-only city id and name, whose fixed serialVersionUID keeps serialized copies readable
 * across compatible builds.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class City implements Serializable {

	private static final long serialVersionUID = -6230911458913412578L;

	private int id;
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "City [id=" + id + ", name=" + name + "]";
	}
}
