package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.VscAction;

/**
 * Opens or closes the vehicle of a reservation.
 */
public class VirtualCardSwipe {

	private Integer reservationId;
	private VscAction action;

	public VirtualCardSwipe(Integer reservationId, VscAction action) {
		this.reservationId = reservationId;
		this.action = action;
	}
}
