/*
 * Serializable timing rules for one reservation. It holds Joda-Time DateTime values for when the
 * car can be opened, until when revoking is possible and when an unused trip gets shortened, plus
 * the reservation unit in minutes and a shortening type applied after the trip ends.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.ReservationShorteningType;

import java.io.Serializable;

import org.joda.time.DateTime;

public class ReservationBehaviour implements Serializable {
	private static final long serialVersionUID = -3218653466210115611L;

	private DateTime utcTimeWhenCarCanBeOpened;
	/**
	 * Primitive, so it reads 0 when absent from the source.
	 */
	private int reservationUnitInMinutes;
	private DateTime utcTimeUntilRevokePossible;
	private ReservationShorteningType shorteningAfterTripFinished;
	private DateTime utcTimeWhenTripWillBeShortenedIfUnused;

	public DateTime getUtcTimeWhenCarCanBeOpened() {
		return utcTimeWhenCarCanBeOpened;
	}

	public int getReservationUnitInMinutes() {
		return reservationUnitInMinutes;
	}

	public DateTime getUtcTimeUntilRevokePossible() {
		return utcTimeUntilRevokePossible;
	}

	public ReservationShorteningType getShorteningAfterTripFinished() {
		return shorteningAfterTripFinished;
	}

	public DateTime getUtcTimeWhenTripWillBeShortenedIfUnused() {
		return utcTimeWhenTripWillBeShortenedIfUnused;
	}

	/**
	 * Prints one name=value pair per line, without a trailing newline; null values print as null.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("");
		sb.append("utcTimeWhenCarCanBeOpened=").append(utcTimeWhenCarCanBeOpened);
		sb.append("\nreservationUnitInMinutes=").append(reservationUnitInMinutes);
		sb.append("\nutcTimeUntilRevokePossible=").append(utcTimeUntilRevokePossible);
		sb.append("\nshorteningAfterTripFinished=").append(shorteningAfterTripFinished);
		sb.append("\nutcTimeWhenTripWillBeShortenedIfUnused=").append(utcTimeWhenTripWillBeShortenedIfUnused);
		return sb.toString();
	}
}
