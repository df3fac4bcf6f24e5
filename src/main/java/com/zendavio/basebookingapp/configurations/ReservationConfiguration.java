/*
 * Holds the reservation settings and supplies a default for each one left unset. A getter that
 * finds its field null stores the default in that field and returns it, so the first call changes
 * the object's state. The object can be passed through a Parcel, where writeToParcel and the
 * Parcel constructor handle the fields in the same order, or through Java serialization. Extension
 * values arrive as one comma-separated string, which is turned into text entries, then into
 * integers, then into integers filtered by a booking unit.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.enums.DeviceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ReservationConfiguration implements Serializable, Parcelable {

	private Boolean showReservationId;
	private Integer defaultStandardBookingLength;
	/**
	 * Comma-separated list of values, e.g. "30,60,120". It is kept as text and parsed on each call
	 * to getExtensionValues.
	 */
	private String extensionValues;
	private Boolean reservationShowDriver;
	private Boolean reservationShowRemark;
	private Boolean showCategory;
	private Boolean showCustomFields;
	private Boolean showTAN;
	private ReservationUsageStateVisibility reservationUsageStateVisibility;
	/**
	 * Distance check settings keyed by device type. The map may stay null, and
	 * getDistanceCheckConfigForDeviceType then treats every device type as having no entry.
	 */
	private HashMap<DeviceType, DistanceCheckConfig> distanceChecks;
	
	
	
	
	public ReservationConfiguration() {
		super();
	}
	
	

	// ----------------------------------
	// Parcelable Implementation
	// ----------------------------------

	protected ReservationConfiguration(Parcel in) {
		// Reads must follow the exact order that writeToParcel writes in. Adding or moving a field
		// on one side only shifts every later value.
		extensionValues = in.readString();
		defaultStandardBookingLength = (Integer) in.readValue(Integer.class.getClassLoader());
		reservationShowDriver = (Boolean) in.readValue(Boolean.class.getClassLoader());
		reservationShowRemark = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showCategory = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showCustomFields = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showTAN = (Boolean) in.readValue(Boolean.class.getClassLoader());
		showReservationId = (Boolean) in.readValue(Boolean.class.getClassLoader());
		// The enum travels as its ordinal, with -1 meaning null. Reordering the
		// ReservationUsageStateVisibility constants would change which constant an already written
		// parcel maps to.
		int tmpReservationUsageStateVisibility = in.readInt();
		reservationUsageStateVisibility = tmpReservationUsageStateVisibility == -1 ? null : ReservationUsageStateVisibility.values()[tmpReservationUsageStateVisibility];
		// The map is restored through Java serialization, so its keys and values must be
		// serializable.
		distanceChecks = (HashMap<DeviceType, DistanceCheckConfig>) in.readSerializable();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the Parcel constructor reads. writeValue keeps null Booleans and
		// Integers as null, so the getters still apply their defaults after unparcelling.
		dest.writeString(extensionValues);
		dest.writeValue(defaultStandardBookingLength);
		dest.writeValue(reservationShowDriver);
		dest.writeValue(reservationShowRemark);
		dest.writeValue(showCategory);
		dest.writeValue(showCustomFields);
		dest.writeValue(showTAN);
		dest.writeValue(showReservationId);
		dest.writeInt(reservationUsageStateVisibility == null ? -1 : reservationUsageStateVisibility.ordinal());
		dest.writeSerializable(distanceChecks);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ReservationConfiguration> CREATOR = new Creator<ReservationConfiguration>() {
		@Override
		public ReservationConfiguration createFromParcel(Parcel in) {
			return new ReservationConfiguration(in);
		}

		@Override
		public ReservationConfiguration[] newArray(int size) {
			return new ReservationConfiguration[size];
		}
	};


	public Integer getDefaultStandardBookingLength() {
		// A missing booking length defaults to 1 and is stored, so later calls skip this branch.
		if(defaultStandardBookingLength == null) {
			defaultStandardBookingLength = 1;
		}
		return defaultStandardBookingLength;
	}
	
	public String[] getExtensionValues() {
		String[] result;
		// A null extensionValues makes split throw, and the catch falls back to "30,60,120". An
		// empty string instead yields one empty entry, which getExtensionValuesAsList drops.
		try {
			result = extensionValues.split(",");
		}
		catch(Exception e) {
			result = "30,60,120".split(",");
		}
		return result;
	}
	
	
	/**
     * Creates a list of {@link Integer}-objects from extensionValues.
     * 
     * @return {@link ArrayList}<{@link Integer}> of all possible extensionValues
     */
	public ArrayList<Integer> getExtensionValuesAsList() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for(String s : getExtensionValues()) {
			// An entry that is not a plain integer is skipped rather than failing the whole list,
			// e.g. "30,abc,60" gives [30, 60].
			try {
				Integer value = Integer.parseInt(s);
				result.add(value);
			} catch(Exception e) {
				continue;
			}
		}
		return result;
	}
	
	/**
	 * Creates a list of {@link Integer}-objects from extensionValues and
	 * subtracts all values not divisible by reservationUnitInMinutes
	 * (e.g. if reservationUnitInMinutes is 60, the value 50 would be removed from the result list).
	 * A value of -1 disables the filtering.
	 * 
	 * @param reservationUnitInMinutes the listed values must be divisible by this value
	 * @return {@link ArrayList}<{@link Integer}> of possible extensionValues
	 */
	public ArrayList<Integer> getPossibleExtensionValuesAsList(int reservationUnitInMinutes) {
		ArrayList<Integer> result = getExtensionValuesAsList();
		// Example: values 30, 60 and 120 with a unit of 60 keep 60 and 120. 30 % 60 is 30, so 30
		// is removed.
		if(reservationUnitInMinutes != -1) {
			ArrayList<Integer> valuesToBeRemoved = new ArrayList<Integer>();
			for(Integer i : result) {
				if(i % reservationUnitInMinutes != 0) {
					valuesToBeRemoved.add(i);
				}
			}
			// Values to drop are collected first and removed after the loop, because removing from
			// the list while iterating over it would throw ConcurrentModificationException.
			// removeAll also drops every duplicate of a removed value.
			result.removeAll(valuesToBeRemoved);
		}
		return result;
	}
	
	public Boolean getReservationShowDriver() {
		// An unset flag defaults to true and is stored in the field. The getters below follow the
		// same pattern.
		if(reservationShowDriver==null) {
			
			reservationShowDriver=true;
		}
		return reservationShowDriver;
	}
	
	public Boolean getReservationShowRemark() {
		if(reservationShowRemark==null) {
			
			reservationShowRemark=true;
		}
		return reservationShowRemark;
	}
	
	public Boolean getShowCustomFields() {
		if(showCustomFields==null) {
			showCustomFields=true;
		}
		return showCustomFields;
	}
	
	public Boolean getShowReservationId(){
		if(showReservationId == null) {
			showReservationId=true;
		}
		return showReservationId;
	}
	
	public Boolean getShowCategory(){
		if(showCategory==null){
			showCategory=true;
		}
		return showCategory;
	}
	
	public Boolean getShowTAN() {
		if(showTAN==null){
			showTAN=true;
		}
		return showTAN;
	}

	public ReservationUsageStateVisibility getReservationUsageStateVisibility() {
		// Unset visibility falls back to VisibleInBoth.
		if(reservationUsageStateVisibility==null) {
			reservationUsageStateVisibility= ReservationUsageStateVisibility.VisibleInBoth;
		}
		return reservationUsageStateVisibility;
	}

	public HashMap<DeviceType, DistanceCheckConfig> getDistanceChecks() {
		// Returns the map held by this object, which may be null when none was set.
		return distanceChecks;
	}



	public DistanceCheckConfig getDistanceCheckConfigForDeviceType(DeviceType deviceType) {
		return distanceChecks != null ? distanceChecks.get(deviceType) : null;
	}
}
