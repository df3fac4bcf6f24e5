/*
 * Holds one system user's login name, display name, favourite location id and one permission flag
 * as a serializable value. Equality and hashing rest on id alone.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A user in the cocos system.
 */
public class Systemuser implements Serializable{

	private static final long serialVersionUID = 6663336298487838165L;
	
	private int id;
	private String loginName;
	private String displayName;
	private int favoriteLocationId;
	private boolean hasVirtualCardSwipeRight;
	
	public int getId() {
		return id;
	}
	
	public String getLoginName() {
		return loginName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public int getFavoriteLocationId() {
		return favoriteLocationId;
	}

	/**
	 * The getter shares its name with the field, which Java allows, and does not use the usual
	 * "is" prefix for a boolean.
	 */
	public boolean hasVirtualCardSwipeRight() {
		return hasVirtualCardSwipeRight;
	}
	
	@Override
	public String toString() {
		return "Systemuser [id=" + id + ", loginName=" + loginName + ", displayName=" + displayName
				+ ", favoriteLocationId=" + favoriteLocationId + ", hasVirtualCardSwipeRight=" + hasVirtualCardSwipeRight + "]";
	}

	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only id enters the hash; id 10 gives 31 * 1 + 10 = 41, the same as any other user with
		// id 10.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Systemuser other = (Systemuser) obj;
		// Users with the same id are equal even if their names or flags differ.
		if (id != other.id)
			return false;
		return true;
	}

}
