/*
 * Holds one reservation offer as a serializable value whose fields are only read, through getters.
 * A few derived getters choose between the category and the item depending on whether the offer is
 * class-booked. getTitle, getDescription and getPosition catch any exception and fall back to an
 * empty string or null. hasDescription and getCheckResultsForCheckResultType let exceptions
 * through. Equality and hashing use id alone, so offers with the same id collapse into one entry
 * in sets and maps.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.google.android.gms.maps.model.LatLng;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ReservationOffer implements Serializable{

	/**
	 * Fixed so that serialized offers stay readable when the class changes; changing the value
	 * makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3421737374456093410L;
	
	private int id;
	private Item item;
	private Category category;
	private Location location;
	private City city;
	private UTCDate fromUtc;
	private UTCDate untilUtc;
	private UTCDate fromWithGapUtc;
	private UTCDate untilWithGapUtc;
	private boolean fixed;
	private boolean classbooked;
	private boolean shouldInsertIgnoreReason;
	private ArrayList<Integer> reservationsThatWillBeCancelled;
	/**
	 * Maps each check result to its type; getCheckResultsForCheckResultType reads it and needs it
	 * to be non-null.
	 */
	private Map<CheckResult, CheckResultType> checkResult;
	
	private Date from;
	private Date until;
	
	public int getId() {
		return id;
	}
	
	public Item getItem() {
		return item;
	}
	
	public Category getCategory() {
		return category;
	}
	
	public Location getLocation() {
		return location;
	}
	
	public City getCity() {
		return city;
	}
	
	/**
	 * Returns the UTCDate field typed as a plain Date; the same holds for the other three UTC
	 * getters.
	 */
	public Date getFromUtc() {
		return fromUtc;
	}
	
	
	public Date getUntilUtc() {
		return untilUtc;
	}
	
	
	public Date getFromWithGapUtc() {
		return fromWithGapUtc;
	}
	
	
	public Date getUntilWithGapUtc() {
		return untilWithGapUtc;
	}
	
	
	public boolean isFixed() {
		return fixed;
	}
	
	public boolean isClassbooked() {
		return classbooked;
	}
	
	
	public boolean isShouldInsertIgnoreReason() {
		return shouldInsertIgnoreReason;
	}
	
	public ArrayList<Integer> getReservationsThatWillBeCancelled() {
		return reservationsThatWillBeCancelled;
	}
	
	public String getTitle(){
		String title = "";
		try {
			// A class-booked offer is titled by its category, any other by its item; a null
			// category or item throws here, and the catch turns that into the empty title.
			title = isClassbooked()?this.category.getName():this.item.getName();
		} catch (Exception e) {
		}
		return title;
	}
	
	public Date getFrom(){
		return this.from;
	}
	
	public Date getUntil(){
		return this.until;
	}
	
	
	public boolean hasDescription(){
		// Nothing is caught here, so the category (class-booked) or the item (otherwise) must be
		// non-null.
		return isClassbooked()?this.category.hasRemark():this.item.hasRemark();
	}
	
	
	public String getDescription(){
		String description = "";
		try {
			description = isClassbooked()?this.category.getRemark():this.item.getRemark();
		} catch (Exception e) {
		}
		return description;
	}
	
	
	public LatLng getPosition(){
		LatLng position = null;
		try {
			// Class-booked offers take the location's position; other offers take the item's
			// latest trip end position only when the item reports itself not in use with an
			// up-to-date GPS position, and otherwise fall back to the location. Any exception, for
			// example a null position, leaves the result null.
			position = isClassbooked() ? this.location.getPosition().toLatLng()
					: this.item.getIsItemNotInUseAndGpsPositionUpToDate() ? this.item.getLatestTripEndPosition().toLatLng()
							: this.location.getPosition().toLatLng();
		} catch (Exception e) {
		}
		return position;
	}
	
	
	public Map<CheckResult, CheckResultType> getCheckResult() {
		return checkResult;
	}
	
	
	public ArrayList<CheckResult> getCheckResultsForCheckResultType(CheckResultType crt){
		ArrayList<CheckResult> list = new ArrayList<>();
		// Result order follows the map's key iteration; with {A→X, B→Y, C→X} and crt X the result
		// is [A, C]. A null value in the map throws when equals is called on it.
		for (CheckResult checkResult : this.checkResult.keySet()) {
			if(this.checkResult.get(checkResult).equals(crt)){
				list.add(checkResult);
			}
		}
		return list;
	}

	/**
	 * from and until are left out of the text.
	 */
	@Override
	public String toString() {
		return "ReservationOffer [id=" + id + ", item=" + item + ", category="
				+ category + ", location=" + location + ", city=" + city
				+ ", fromUtc=" + fromUtc + ", untilUtc=" + untilUtc
				+ ", fromWithGapUtc=" + fromWithGapUtc + ", untilWithGapUtc="
				+ untilWithGapUtc + ", fixed=" + fixed + ", classbooked="
				+ classbooked + ", shouldInsertIgnoreReason="
				+ shouldInsertIgnoreReason + ", reservationsThatWillBeCancelled="
				+ reservationsThatWillBeCancelled + ", checkResult="
				+ checkResult + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For id 5 this gives 31 * 1 + 5 = 36.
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
		ReservationOffer other = (ReservationOffer) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
}
