/*
 * Driver record identified by its id, with a display name built lazily from its name parts.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

public class Driver implements Serializable {

	private static final long serialVersionUID = 4214043532898034436L;

	private String id;

	private String title;
	private String firstName;
	private String lastName;
	private String nameAffix;
	private Date birthday;

	private String displayName;

	public Driver() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return getDisplayName();
	}

	public String getDisplayName() {

		// Built once and cached: firstName, then a space and nameAffix when present, then a space
		// and lastName, with a leading title and a space when present. For example, title T, first
		// F, affix A and last L give "T F A L", and without title and affix "F L". A displayName
		// that is already set is returned unchanged.
		if (this.displayName == null) {
			this.displayName = this.firstName
					+ ((this.nameAffix == null || this.nameAffix.isEmpty())
							? ""
							: " " + this.nameAffix)
					+ " " + this.lastName;
			if (this.title != null && !this.title.isEmpty()) {
				this.displayName = this.title + " " + this.displayName;
			}
		}

		return this.displayName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getBirthday() {
		return birthday;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only id, so drivers with the same id are equal regardless of their
		// names.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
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
		Driver other = (Driver) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}
