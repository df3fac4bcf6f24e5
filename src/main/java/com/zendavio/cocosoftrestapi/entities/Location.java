/*
 * A station with id, name, position, remark and geofence flag. All of these are read-only except
 * cityId, the one field with a setter.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * A station. cityId is the only value the app sets itself.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 3064497521950847735L;

	private int id;
	private String name;
	/**
	 * Integer rather than int, so null can stand for no city.
	 */
	private Integer cityId;
	private GPSPosition position;
	private String remark;
	private boolean hasGeoFence;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getCityId() {
		return cityId;
	}

	public void setCityId(Integer cityId) {
		this.cityId = cityId;
	}

	public GPSPosition getPosition() {
		return position;
	}

	public boolean hasGeoFence() {
		return hasGeoFence;
	}

	/**
	 * An empty remark counts as no remark.
	 */
	public boolean hasRemark() {
		// Whitespace-only remarks still count, because isEmpty tests length alone.
		return this.remark != null && !this.remark.isEmpty();
	}

	public String getRemark() {
		return remark;
	}

	@Override
	public String toString() {
		return "Location [id=" + id + ", name=" + name + ", cityId=" + cityId
				+ ", position=" + position + ", remark=" + remark
				+ ", hasGeoFence=" + hasGeoFence + "]";
	}
}
