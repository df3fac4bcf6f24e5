/*
 * Groups the general, map, navigation menu, reservation and analytics settings into one object
 * that can be serialized or sent through a Parcel. Each getter creates an empty section on first
 * access and keeps it, so callers never receive null. writeToParcel, however, sends the fields as
 * they are, nulls included.
 */
package com.zendavio.basebookingapp.configurations;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RuntimeConfiguration implements Serializable, Parcelable  {

	private GeneralConfiguration general;
	private MapConfiguration map;
	private NavigationMenuConfiguration navigationMenu;
	private ReservationConfiguration reservation;
	private AnalyticsConfiguration analytics;

	
	public GeneralConfiguration getGeneralConfiguration() {
		if(general==null) {
			general = new GeneralConfiguration();
		}
		return general;
	}
	
	public MapConfiguration getMapConfiguration() {
		if(map==null) {
			map = new MapConfiguration();
		}
		return map;
	}
	
	public NavigationMenuConfiguration getNavigationMenuConfiguration() {
		if(navigationMenu==null) {
			navigationMenu = new NavigationMenuConfiguration();
		}
		return navigationMenu;
	}
	
	public ReservationConfiguration getReservationConfiguration() {
		if(reservation==null) {
			reservation = new ReservationConfiguration();
		}
		return reservation;
	}

	public AnalyticsConfiguration getAnalyticsConfiguration() {
		if(analytics == null) {
			analytics = new AnalyticsConfiguration();
		}
		return analytics;
	}

	// ----------------------------------
	// Parcelable Implementation
	// ----------------------------------

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Sections are written in a fixed order that the Parcel constructor must mirror. A section
		// never fetched through its getter may still be null here, and writeParcelable records it
		// as null.
		dest.writeParcelable(general, 0);
		dest.writeParcelable(map, 0);
		dest.writeParcelable(navigationMenu, 0);
		dest.writeParcelable(reservation, 0);
		dest.writeParcelable(analytics, 0);
	}
	
	private RuntimeConfiguration(Parcel in) {
		// Each section is read with its own class's loader so the Parcel can create that class. A
		// section written as null comes back null and is rebuilt later by its getter.
		general = in.readParcelable(GeneralConfiguration.class.getClassLoader());
		map = in.readParcelable(MapConfiguration.class.getClassLoader());
		navigationMenu = in.readParcelable(NavigationMenuConfiguration.class.getClassLoader());
		reservation = in.readParcelable(ReservationConfiguration.class.getClassLoader());
		analytics = in.readParcelable(AnalyticsConfiguration.class.getClassLoader());
	}

	/**
	 * Leaves every section null, and the getters fill them on demand.
	 */
	public RuntimeConfiguration() {}

	public static final Parcelable.Creator<RuntimeConfiguration> CREATOR
			= new Parcelable.Creator<RuntimeConfiguration>() {
		public RuntimeConfiguration createFromParcel(Parcel in) {
			return new RuntimeConfiguration(in);
		}

		public RuntimeConfiguration[] newArray(int size) {
			return new RuntimeConfiguration[size];
		}
	};
}
