/*
 * Carries only an id, which toString prints, and its fixed serialVersionUID keeps serialized
 * copies compatible.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class Kind implements Serializable {

	private static final long serialVersionUID = 5339184750127609212L;

	private int id;

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "Kind [id=" + id + "]";
	}
}
