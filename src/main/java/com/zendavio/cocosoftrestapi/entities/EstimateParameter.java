package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so the JVM derives one from the class shape. from and until may
 * be null.
 */
public class EstimateParameter implements Serializable {

	private int customerId;
	private Date from;
	private Date until;
	private int km;
	private boolean insurance;

	public EstimateParameter() {
	}

	/**
	 * @return the customerId
	 */
	public int getCustomerId() {
		return customerId;
	}

	/**
	 * @return the from
	 */
	public Date getFrom() {
		return from;
	}

	/**
	 * @return the until
	 */
	public Date getUntil() {
		return until;
	}

	/**
	 * @return the km
	 */
	public int getKm() {
		return km;
	}

	/**
	 * @return the insurance
	 */
	public boolean isInsurance() {
		return insurance;
	}

}
