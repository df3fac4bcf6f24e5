/*
 * Payload for posting a reservation against an offer. It is built empty and filled by setters, or
 * filled in one go by the fourteen-argument constructor, which Reservation.getPostReservationData
 * uses to copy a reservation's editable fields. Objects passed in, such as the driver, smartcard
 * and custom field map, are held by reference, so later changes to them show through.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.InsuranceType;

import java.util.Map;

public class PostReservationData {

    /**
     * Boxed, so it can be null; offerId is a primitive and reads 0 until set.
     */
    private Integer reservationId;

    private int offerId;

    /**
     * Primitive flag, so it is false when never set.
     */
    private boolean availableForRideSharing;

    private String destination;

    private Driver driver;

    private Smartcard smartcard;

    /**
     * Primitive flag, so it is false when never set.
     */
    private boolean suppressSendingOfMessages;

    private String freeDriver;

    private String tempPin;

    private String internalRemark;

    private String externalRemark;

    private InsuranceType insuranceType;

    private String callcenterComment;

    /**
     * Values keyed by Integer id. The map passed in is stored as is, not copied.
     */
    private Map<Integer, CustomFieldValue> customFieldValues;

    /**
     * Leaves object fields null, offerId at 0 and both flags false; the setters fill in the rest.
     */
    public PostReservationData() {
    }

    /**
     * Reservation.getPostReservationData passes its fields by position, so this parameter order
     * must match that call. Swapping two String parameters here would silently swap destination,
     * freeDriver, tempPin or the remarks without any compile error.
     */
    public PostReservationData(Integer reservationId, int offerId, boolean availableForRideSharing, String destination, Driver driver, Smartcard smartcard, boolean suppressSendingOfMessages, String freeDriver, String tempPin, String internalRemark, String externalRemark, InsuranceType insuranceType, String callcenterComment, Map<Integer, CustomFieldValue> customFieldValues) {

        this.reservationId = reservationId;
        this.offerId = offerId;
        this.availableForRideSharing = availableForRideSharing;
        this.destination = destination;
        this.driver = driver;
        this.smartcard = smartcard;
        this.suppressSendingOfMessages = suppressSendingOfMessages;
        this.freeDriver = freeDriver;
        this.tempPin = tempPin;
        this.internalRemark = internalRemark;
        this.externalRemark = externalRemark;
        this.insuranceType = insuranceType;
        this.callcenterComment = callcenterComment;
        this.customFieldValues = customFieldValues;
    }

    public Integer getReservationId() {
        return reservationId;
    }

    public int getOfferId() {
        return offerId;
    }

    public boolean isAvailableForRideSharing() {
        return availableForRideSharing;
    }

    public String getDestination() {
        return destination;
    }

    public Smartcard getSmartcard() {
        return smartcard;
    }

    public boolean isSuppressSendingOfMessages() {
        return suppressSendingOfMessages;
    }

    public String getFreeDriver() {
        return freeDriver;
    }

    public String getTempPin() {
        return tempPin;
    }

    public String getInternalRemark() {
        return internalRemark;
    }

    public String getExternalRemark() {
        return externalRemark;
    }

    public InsuranceType getInsuranceType() {
        return insuranceType;
    }

    public String getCallcenterComment() {
        return callcenterComment;
    }

    /**
     * Returns the stored map itself, so a caller's edits change this payload.
     */
    public Map<Integer, CustomFieldValue> getCustomFieldValues() {
        return customFieldValues;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setReservationId(Integer reservationId) {
        this.reservationId = reservationId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public void setAvailableForRideSharing(boolean availableForRideSharing) {
        this.availableForRideSharing = availableForRideSharing;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setSmartcard(Smartcard smartcard) {
        this.smartcard = smartcard;
    }

    public void setSuppressSendingOfMessages(boolean suppressSendingOfMessages) {
        this.suppressSendingOfMessages = suppressSendingOfMessages;
    }

    public void setFreeDriver(String freeDriver) {
        this.freeDriver = freeDriver;
    }

    public void setTempPin(String tempPin) {
        this.tempPin = tempPin;
    }

    public void setInternalRemark(String internalRemark) {
        this.internalRemark = internalRemark;
    }

    public void setExternalRemark(String externalRemark) {
        this.externalRemark = externalRemark;
    }

    public void setInsuranceType(InsuranceType insuranceType) {
        this.insuranceType = insuranceType;
    }

    public void setCallcenterComment(String callcenterComment) {
        this.callcenterComment = callcenterComment;
    }

    public void setCustomFieldValues(Map<Integer, CustomFieldValue> customFieldValues) {
        this.customFieldValues = customFieldValues;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
}
