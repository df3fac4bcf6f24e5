/*
 * Serializable item record with helpers that normalize optional data. A null usage flag reads as
 * false, and remark and licence plate count as present only when they hold non-empty text. The
 * last trip end position is withheld unless Tools.isGPSPositionLegal accepts it. Identity and
 * hashing depend on the numeric id alone.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;

/**
 * The class Item represents a vehicle.
 */
public class Item implements Serializable {

	private static final long serialVersionUID = -7926677198814782220L;

	private int id;
	private String name;
	private String licencePlate;
	private String equipmentIdentifier;
	private String remark;
	private Integer fuelLevel;
	private Integer locationId;

	private GPSPosition latestTripEndPosition;
	private Boolean isItemNotInUseAndGpsPositionUpToDate;

	public Item() {
	}

	public Boolean getIsItemNotInUseAndGpsPositionUpToDate() {
		// A missing flag is replaced by false and stored, so this getter never returns null.
		if (this.isItemNotInUseAndGpsPositionUpToDate == null) {
			this.isItemNotInUseAndGpsPositionUpToDate = false;
		}
		return isItemNotInUseAndGpsPositionUpToDate;
	}

	public boolean hasRemark() {
		// An empty remark counts as absent, e.g. "" gives false.
		return this.remark != null && !this.remark.isEmpty();
	}
	
	public boolean hasLicensePlate() {
		return this.licencePlate != null && !this.licencePlate.isEmpty();
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLicencePlate() {
		return licencePlate;
	}

	public String getEquipmentIdentifier() {
		return equipmentIdentifier;
	}

	public String getRemark() {
		return remark;
	}

	public Integer getFuelLevel() {
		return fuelLevel;
	}

	public GPSPosition getLatestTripEndPosition() {

        // Returns null instead of a position that fails the legality check in Tools, so callers
        // need only a null test.
        return Tools.isGPSPositionLegal(this.latestTripEndPosition) ? this.latestTripEndPosition : null;

	}

	/**
	 * @return the locationId
	 */
	public Integer getLocationId() {
		return locationId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Item [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", licencePlate=");
		builder.append(licencePlate);
		builder.append(", equipmentIdentifier=");
		builder.append(equipmentIdentifier);
		builder.append(", remark=");
		builder.append(remark);
		builder.append(", fuelLevel=");
		builder.append(fuelLevel);
		builder.append(", latestTripEndPosition=");
		builder.append(latestTripEndPosition);
		builder.append(", locationId=");
		builder.append(locationId);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash is 31 + id, e.g. id 5 gives 36, consistent with equals comparing only id.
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
		Item other = (Item) obj;
		if (id != other.id)
			return false;
		return true;
	}

}
