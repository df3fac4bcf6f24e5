/*
 * Two insurance choices as constants: NoInsurance or TripInsurance.
 */
package com.zendavio.cocosoftrestapi.enums;

public enum InsuranceType {
	NoInsurance, TripInsurance
}
