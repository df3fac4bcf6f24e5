/*
 * Only one constant, Cancelled, is declared in this enum.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum ReservationStateType {
	Cancelled
}
