/*
 * Only one constant, NoShortening, is declared in this enum.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum ReservationShorteningType {
	NoShortening
}
