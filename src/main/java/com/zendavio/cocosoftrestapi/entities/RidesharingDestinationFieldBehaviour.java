/*
 * Serializable holder of two visibility flags with getters only; nothing here sets them, so they
 * keep false unless filled from outside.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class RidesharingDestinationFieldBehaviour implements Serializable {

	private static final long serialVersionUID = 6093318722473400452L;

	private boolean rideSharingVisible;
	private boolean destinationFieldVisible;

	public boolean isRideSharingVisible() {
		return rideSharingVisible;
	}

	public boolean isDestinationFieldVisible() {
		return destinationFieldVisible;
	}
}
