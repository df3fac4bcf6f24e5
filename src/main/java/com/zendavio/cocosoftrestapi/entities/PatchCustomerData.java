/*
 * Mutable holder for customer fields to patch: name, type, state and a favorite location id. The
 * id is a primitive int, so it reads 0 when never set, while unset strings stay null.
 */
package com.zendavio.cocosoftrestapi.entities;

public class PatchCustomerData {

	private String name;
	
	private int favoriteLocationId;
	
	private String type;
	
	private String state;

	public void setName(String name) {
		this.name = name;
	}

	public void setFavoriteLocationId(int favoriteLocationId) {
		this.favoriteLocationId = favoriteLocationId;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public int getFavoriteLocationId() {
		return favoriteLocationId;
	}

	public String getType() {
		return type;
	}

	public String getState() {
		return state;
	}
	
	
	
}
