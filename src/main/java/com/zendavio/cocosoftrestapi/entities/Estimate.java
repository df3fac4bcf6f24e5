package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The amounts are kept as delivered; total is not recomputed from timeCost, kmCost and fees here.
 * No serialVersionUID is declared, so the JVM derives one from the class shape.
 */
public class Estimate implements Serializable {

	private double timeCost;

	private double kmCost;

	private double fees;

	private double total;

	private double kmInklusive;

	private boolean exclTax;

	public Estimate() {
	}

	/**
	 * @return the timeCost
	 */
	public double getTimeCost() {
		return timeCost;
	}

	/**
	 * @return the kmCost
	 */
	public double getKmCost() {
		return kmCost;
	}

	/**
	 * @return the fees
	 */
	public double getFees() {
		return fees;
	}

	/**
	 * @return the total
	 */
	public double getTotal() {
		return total;
	}

	/**
	 * Kilometers that can be purchased with the estimated price.
	 * 
	 * @return the kmInklusive
	 */
	public double getKmInklusive() {
		return kmInklusive;
	}

	/**
	 * @return the exclTax
	 */
	public boolean isExclTax() {
		return exclTax;
	}

}
