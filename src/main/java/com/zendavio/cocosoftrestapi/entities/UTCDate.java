package com.zendavio.cocosoftrestapi.entities;

import java.util.Date;

/**
 * Marks a date as being in UTC.
 */
public class UTCDate extends Date{

	/**
	 * Adds no fields or behavior; only the type marks the value as UTC.
	 */
	private static final long serialVersionUID = 4187337700393559645L;

}
