package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.tools.Tools;

public class Versions {

	
	private String cocosoft;
	private String ics;

	/**
	 * Cocosoft version.
	 */
	public String getCocosoft() {
		return cocosoft;
	}
	
	/**
	 * ICS version.
	 */
	public String getIcs() {
		return ics;
	}
	
	/**
	 * Whether the Cocosoft version supports patching customers.
	 */
	public boolean canPatchCustomer(){
		// True when the version is equal to or newer than the threshold, since a comparison result
		// of 0 also counts.
		return Tools.versionCompare(this.cocosoft,"2.24.1719")>=0;
	}
	
	/**
	 * Whether the Cocosoft version supports getting reservations with changes in the last X seconds.
	 */
	public boolean canGetReservationsWithChangesInLastXSeconds(){
		return Tools.versionCompare(this.cocosoft,"2.24.131")>=0;
	}
}
