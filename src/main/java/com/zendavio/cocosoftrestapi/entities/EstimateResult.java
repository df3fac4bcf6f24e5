/*
 * Pairs the parameters of a price estimate with the estimates keyed by category id.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Map;

public class EstimateResult implements Serializable {

	private EstimateParameter parameters;

	private Map<Integer, Estimate> estimatesPerCategory;

	public EstimateResult() {
	}

	/**
	 * @return the parameters
	 */
	public EstimateParameter getParameters() {
		return parameters;
	}

	/**
	 * @return the estimatesPerCategory
	 */
	public Map<Integer, Estimate> getEstimatesPerCategory() {
		return estimatesPerCategory;
	}

	public Estimate getEstimateForCategoryId(int categoryId) {
		// Returns null both when no map is present and when the category id, boxed to an Integer
		// key, has no entry.
		return this.estimatesPerCategory != null ? this.estimatesPerCategory.get(categoryId) : null;
	}

}
