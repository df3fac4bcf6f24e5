/*
 * Holds one set of reservation settings as a serializable value, with a read-only getter for each
 * field. No method here derives or validates anything: values come back exactly as stored, and the
 * two check flags and the shortening type stay raw strings. Equality and hashing use only id, so
 * two parameter sets with equal ids but different settings count as the same.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class ReservationParameter implements Serializable{
	
	/**
	 * Fixed so that serialized parameter sets stay readable when the class changes; a new value
	 * makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 3983732710875192662L;
	
	/**
	 * The only field equals and hashCode look at; externalId plays no part in equality.
	 */
	private int id;
	private int externalId;
	private String name;
	private int minutesPerUnit;
	private int reservationGap;
	private boolean allowedCustomerChanges;
	/**
	 * Stored as given; nothing in this class requires the minimum to be at most the maximum, here
	 * or for the duration pair below.
	 */
	private int restrictionsMinimum;
	private int restrictionsMaximum;
	private int durationMinimum;
	private int durationMaximum;
	private int changeDistance;
	/**
	 * Kept as a raw string next to changeDistance; this class neither parses it nor links the two,
	 * and the same goes for revokeDistanceCheckFlag.
	 */
	private String changeDistanceCheckFlag;
	private int revokeDistance;
	private String revokeDistanceCheckFlag;
	private int priority;
	/**
	 * Six change-window values named by which end moves (start or stop), which way (dateback or
	 * postpone), and relative to begin or end; the class does no arithmetic on them.
	 */
	private int changeStartDatebackBeforeBegin;
	private int changeStartPostponeBeforeBegin;
	private int changeStopDatebackBeforeBegin;
	private int changeStopPostponeBeforeBegin;
	private int changeStopDatebackAfterEnd;
	private int changeStopPostponeAfterEnd;
	private boolean alwaysReturnSingleOffer;
	private int classResImmovableMinutesBeforeStart;
	private int classResOptimizationIntervalBefore;
	private int classResOptimizationIntervalAfter;
	private boolean ensureLiquidity;
	private boolean changeAllowChangingCustomer;
	/**
	 * Held as a plain string; no set of allowed values is enforced here.
	 */
	private String automaticShorteningType;
	private int automaticExtensionUnitCount;
	private int spontaneousUseUnitCount;
	private int handsOnTimeInMinutes;
	
	public int getId() {
		return id;
	}
	
	public int getExternalId() {
		return externalId;
	}
	
	public String getName() {
		return name;
	}
	
	public int getMinutesPerUnit() {
		return minutesPerUnit;
	}
	
	public int getReservationGap() {
		return reservationGap;
	}
	
	public boolean isAllowedCustomerChanges() {
		return allowedCustomerChanges;
	}
	
	public int getRestrictionsMinimum() {
		return restrictionsMinimum;
	}
	
	public int getRestrictionsMaximum() {
		return restrictionsMaximum;
	}
	
	public int getDurationMinimum() {
		return durationMinimum;
	}
	
	public int getDurationMaximum() {
		return durationMaximum;
	}
	
	public int getChangeDistance() {
		return changeDistance;
	}
	
	public String getChangeDistanceCheckFlag() {
		return changeDistanceCheckFlag;
	}
	
	public int getRevokeDistance() {
		return revokeDistance;
	}
	
	public String getRevokeDistanceCheckFlag() {
		return revokeDistanceCheckFlag;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getChangeStartDatebackBeforeBegin() {
		return changeStartDatebackBeforeBegin;
	}
	
	public int getChangeStartPostponeBeforeBegin() {
		return changeStartPostponeBeforeBegin;
	}
	
	public int getChangeStopDatebackBeforeBegin() {
		return changeStopDatebackBeforeBegin;
	}
	
	public int getChangeStopPostponeBeforeBegin() {
		return changeStopPostponeBeforeBegin;
	}
	
	public int getChangeStopDatebackAfterEnd() {
		return changeStopDatebackAfterEnd;
	}
	
	public int getChangeStopPostponeAfterEnd() {
		return changeStopPostponeAfterEnd;
	}


	public boolean isAlwaysReturnSingleOffer() {
		return alwaysReturnSingleOffer;
	}
	

	public int getClassResImmovableMinutesBeforeStart() {
		return classResImmovableMinutesBeforeStart;
	}
	

	public int getClassResOptimizationIntervalBefore() {
		return classResOptimizationIntervalBefore;
	}
	

	public int getClassResOptimizationIntervalAfter() {
		return classResOptimizationIntervalAfter;
	}


	public boolean isEnsureLiquidity() {
		return ensureLiquidity;
	}
	

	public boolean isChangeAllowChangingCustomer() {
		return changeAllowChangingCustomer;
	}
	
	public String getAutomaticShorteningType() {
		return automaticShorteningType;
	}
	

	public int getAutomaticExtensionUnitCount() {
		return automaticExtensionUnitCount;
	}


	public int getSpontaneousUseUnitCount() {
		return spontaneousUseUnitCount;
	}
	

	public int getHandsOnTimeInMinutes() {
		return handsOnTimeInMinutes;
	}
	
	/**
	 * Depends on id only, as equals does, so equal objects always hash alike; id 7 gives 31 * 1 +
	 * 7 = 38.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a
		// ReservationParameter, even with the same id.
		if (getClass() != obj.getClass())
			return false;
		ReservationParameter other = (ReservationParameter) obj;
		// All other settings are ignored, so two sets differing only in, say, reservationGap still
		// compare equal.
		if (id != other.id)
			return false;
		return true;
	}

	/**
	 * Lists every instance field in declaration order; a new field needs adding here by hand to
	 * show up in logs.
	 */
	@Override
	public String toString() {
		return "ReservationParameter [id=" + id
				+ ", externalId=" + externalId + ", name=" + name
				+ ", minutesPerUnit=" + minutesPerUnit + ", reservationGap="
				+ reservationGap + ", allowedCustomerChanges="
				+ allowedCustomerChanges + ", restrictionsMinimum="
				+ restrictionsMinimum + ", restrictionsMaximum="
				+ restrictionsMaximum + ", durationMinimum=" + durationMinimum
				+ ", durationMaximum=" + durationMaximum + ", changeDistance="
				+ changeDistance + ", changeDistanceCheckFlag="
				+ changeDistanceCheckFlag + ", revokeDistance="
				+ revokeDistance + ", revokeDistanceCheckFlag="
				+ revokeDistanceCheckFlag + ", priority=" + priority
				+ ", changeStartDatebackBeforeBegin="
				+ changeStartDatebackBeforeBegin
				+ ", changeStartPostponeBeforeBegin="
				+ changeStartPostponeBeforeBegin
				+ ", changeStopDatebackBeforeBegin="
				+ changeStopDatebackBeforeBegin
				+ ", changeStopPostponeBeforeBegin="
				+ changeStopPostponeBeforeBegin
				+ ", changeStopDatebackAfterEnd=" + changeStopDatebackAfterEnd
				+ ", changeStopPostponeAfterEnd=" + changeStopPostponeAfterEnd
				+ ", alwaysReturnSingleOffer=" + alwaysReturnSingleOffer
				+ ", classResImmovableMinutesBeforeStart="
				+ classResImmovableMinutesBeforeStart
				+ ", classResOptimizationIntervalBefore="
				+ classResOptimizationIntervalBefore
				+ ", classResOptimizationIntervalAfter="
				+ classResOptimizationIntervalAfter + ", ensureLiquidity="
				+ ensureLiquidity + ", changeAllowChangingCustomer="
				+ changeAllowChangingCustomer + ", automaticShorteningType="
				+ automaticShorteningType + ", automaticExtensionUnitCount="
				+ automaticExtensionUnitCount + ", spontaneousUseUnitCount="
				+ spontaneousUseUnitCount + ", handsOnTimeInMinutes="
				+ handsOnTimeInMinutes + "]";
	}
	
}
