/*
 * Pairs a device type with the list of VSC actions it supports. The list getter hands out the
 * stored list itself, so changes to that list change this object.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.VscAction;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceCapabilities implements Serializable {

	private static final long serialVersionUID = 8712390054913364416L;

	private DeviceType deviceType;
	private ArrayList<VscAction> supportedVscActions;

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public ArrayList<VscAction> getSupportedVscActions() {
		return supportedVscActions;
	}

	@Override
	public String toString() {
		return "DeviceCapabilities [deviceType=" + deviceType + ", supportedVscActions=" + supportedVscActions + "]";
	}
}
