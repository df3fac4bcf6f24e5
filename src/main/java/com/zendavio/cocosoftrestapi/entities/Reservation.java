/*
 * Serializable reservation record covering the time span, the booked item with its kind, category,
 * location and city, and the customer and driver. It also holds remarks, prices, timestamps, state
 * and behaviour rules. Besides getters, it turns itself into outgoing requests:
 * getPostReservationData copies editable fields into a PostReservationData for a given offer, and
 * createChangeRequest builds a ReservationRequest that moves the booking to new times. Identity
 * for equals and hashCode is the id alone, and usageState is the only field with a setter.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Reservation implements Serializable {

	private static final long serialVersionUID = -2268663466210115611L;

	private Integer id;

	private UTCDate fromUtc;

	private Date from;

	private UTCDate untilUtc;

	private Date until;

	private DeviceCapabilities deviceCapabilities;

	private Item item;

	private Kind kind;

	private Category category;

	private Location location;

	private City city;

	private Customer customer;

	private BookingType bookingType;

	private Smartcard smartcard;

	private Systemuser creationSystemuser;

	/**
	 * Flags here are boxed Booleans and may be null when the source leaves them out.
	 */
	private Boolean fixed;

	private Boolean free;

	private Boolean classBooked;

	private String internalRemark;

	private String externalRemark;

	private String callcenterComment;

	private Boolean warningRight;

	private Driver driver;

	private String tan;

	private String tempPin;

	private String freeDriver;

	private String insurancePackageName;

	private InsuranceType insuranceType;

	/**
	 * Comma-separated text, which getReceivedInformation splits into trimmed parts.
	 */
	private String receivedInformation;

	private UTCDate receivedInformationTimestampUtc;

	private UTCDate immovableTimestampUtc;

	private Boolean immovableTimestampReached;

	private Double priceAsBooked;

	private Boolean availableForRideSharing;

	private String destination;

	private Boolean spontaneous;

	private Boolean suppressSendingOfMessages;

	private UTCDate creationTimeStampUtc;

	private UTCDate lastChangedTimeStampUtc;

	private UTCDate mainChangeTimestampUtc;

	private Systemuser mainChangeSystemuser;

	private Systemuser systemuser;

	private ReservationStateType state;

	private UsageStateType usageState;

	private Map<Integer, CustomFieldValue> customFieldValues;

	private Double actualPrice;

	private Double milage;

	private ReservationBehaviour behaviour;


	/**
	 * availableForRideSharing and suppressSendingOfMessages are Boolean fields unboxed into
	 * primitive parameters, so either one being null throws NullPointerException. Objects and the
	 * custom field map are passed by reference.
	 */
	public PostReservationData getPostReservationData(int offerId) {
		return new PostReservationData(this.id,
				offerId,
				this.availableForRideSharing,
				this.destination,
				this.driver,
				this.smartcard,
				this.suppressSendingOfMessages,
				this.freeDriver,
				this.tempPin,
				this.internalRemark,
				this.externalRemark,
				this.insuranceType,
				this.callcenterComment,
				this.customFieldValues);
	}

	/**
	 * Keeps id, customer, item, kind, category, location, city, booking type and driver, and
	 * replaces only begin and end. Customer, item, kind, category, location, city and driver must
	 * be non-null, because each is dereferenced for its id.
	 */
	public ReservationRequest createChangeRequest(Date newBegin, Date newEnd) {

		return ReservationRequest.newChangeReservationRequest(id, customer.getId(),
		        newBegin, newEnd, item.getId(), kind.getId(), category.getId(), location.getId(), city.getId(),
                bookingType, driver.getId());
	}

	/**
	 * Built from fromUtc, not from, via Tools.dateToCalendar.
	 */
	public Calendar getFromCalendar() {
		return Tools.dateToCalendar(fromUtc);
	}

	/**
	 * Built from untilUtc, not until, via Tools.dateToCalendar.
	 */
	public Calendar getUntilCalendar() {
		return Tools.dateToCalendar(untilUtc);
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Returns the UTCDate field through its Date supertype; getUntilUtc and the timestamp getters
	 * below do the same.
	 */
	public Date getFromUtc() {
		return fromUtc;
	}

	public Date getFrom() {
		return from;
	}

	public Date getUntilUtc() {
		return untilUtc;
	}

	public Date getUntil() {
		return until;
	}

	public DeviceCapabilities getDeviceCapabilities() {
		return deviceCapabilities;
	}

	public Item getItem() {
		return item;
	}

	public Kind getKind() {
		return kind;
	}

	public Category getCategory() {
		return category;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Only externalRemark counts; an empty string is treated like null and gives false.
	 */
	public boolean hasRemark() {
	    return externalRemark != null && !externalRemark.isEmpty();
    }

	public City getCity() {
		return city;
	}

	public Customer getCustomer() {
		return customer;
	}

	public BookingType getBookingType() {
		return bookingType;
	}

	public Smartcard getSmartcard() {
		return smartcard;
	}

	public Systemuser getCreationSystemuser() {
		return creationSystemuser;
	}

	public Boolean getFixed() {
		return fixed;
	}

	public Boolean getFree() {
		return free;
	}

	public Boolean getClassBooked() {
		return classBooked;
	}

	public String getInternalRemark() {
		return internalRemark;
	}

	public String getExternalRemark() {
		return externalRemark;
	}

	public String getCallcenterComment() {
		return callcenterComment;
	}

	public Boolean getWarningRight() {
		return warningRight;
	}

	public Driver getDriver() {
		return driver;
	}

	public String getTan() {
		return tan;
	}

	public String getTempPin() {
		return tempPin;
	}

	public String getFreeDriver() {
		return freeDriver;
	}

	public String getInsurancePackageName() {
		return insurancePackageName;
	}

	public InsuranceType getInsuranceType() {
		return insuranceType;
	}

	public Date getReceivedInformationTimestampUtc() {
		return receivedInformationTimestampUtc;
	}

	public Date getImmovableTimestampUtc() {
		return immovableTimestampUtc;
	}

	public Boolean getImmovableTimestampReached() {
		return immovableTimestampReached;
	}

	public Double getPriceAsBooked() {
		return priceAsBooked;
	}

	public Boolean getAvailableForRideSharing() {
		return availableForRideSharing;
	}

	public String getDestination() {
		return destination;
	}

	public Boolean getSpontaneous() {
		return spontaneous;
	}

	public Boolean getSuppressSendingOfMessages() {
		return suppressSendingOfMessages;
	}

	public Date getCreationTimeStampUtc() {
		return creationTimeStampUtc;
	}

	public Date getLastChangedTimeStampUtc() {
		return lastChangedTimeStampUtc;
	}

	public Date getMainChangeTimestampUtc() {
		return mainChangeTimestampUtc;
	}

	public Systemuser getMainChangeSystemuser() {
		return mainChangeSystemuser;
	}

	public Systemuser getSystemuser() {
		return systemuser;
	}

	public ReservationStateType getState() {
		return state;
	}

	public UsageStateType getUsageState() {
		return usageState;
	}

	/**
	 * The only setter, so usageState is the one field callers can change on an existing instance.
	 */
	public void setUsageState(UsageStateType usageState) {
		this.usageState = usageState;
	}

	public Map<Integer, CustomFieldValue> getCustomFieldValues() {
		return customFieldValues;
	}

	public Double getActualPrice() {
		return actualPrice;
	}

	public Double getMilage() {
		return milage;
	}

	public ReservationBehaviour getBehaviour() {
		return behaviour;
	}

	/**
	 * Lists most fields, but leaves out from, until, actualPrice, milage and behaviour, and labels
	 * state as reservationState.
	 */
	@Override
	public String toString() {
		return "Reservation [id=" + id + ", fromUtc=" + fromUtc
				+ ", untilUtc=" + untilUtc + ", deviceCapabilities="
				+ deviceCapabilities + ", item=" + item + ", kind=" + kind
				+ ", category=" + category + ", location=" + location
				+ ", city=" + city + ", customer=" + customer + ", bookingType="
				+ bookingType + ", smartcard=" + smartcard
				+ ", creationSystemuser=" + creationSystemuser + ", fixed="
				+ fixed + ", free=" + free + ", classBooked=" + classBooked
				+ ", internalRemark=" + internalRemark + ", externalRemark="
				+ externalRemark + ", callcenterComment=" + callcenterComment
				+ ", warningRight=" + warningRight + ", driver=" + driver
				+ ", tan=" + tan + ", tempPin=" + tempPin + ", freeDriver="
				+ freeDriver + ", insurancePackageName="
				+ insurancePackageName + ", insuranceType=" + insuranceType
				+ ", receivedInformationTimestampUtc="
				+ receivedInformationTimestampUtc + ", immovableTimestampUtc="
				+ immovableTimestampUtc + ", immovableTimestampReached="
				+ immovableTimestampReached + ", priceAsBooked="
				+ priceAsBooked + ", availableForRideSharing="
				+ availableForRideSharing + ", destination=" + destination
				+ ", spontaneous=" + spontaneous + ", suppressSendingOfMessages="
				+ suppressSendingOfMessages + ", creationTimeStampUtc="
				+ creationTimeStampUtc + ", lastChangedTimeStampUtc="
				+ lastChangedTimeStampUtc + ", mainChangeTimestampUtc="
				+ mainChangeTimestampUtc + ", mainChangeSystemuser="
				+ mainChangeSystemuser + ", systemuser=" + systemuser
				+ ", reservationState=" + state + ", usageState=" + usageState
				+ ", customFieldValues=" + customFieldValues + "]";
	}

	/**
	 * Example: id 7 gives 31*1+7 = 38, and a null id gives 31. This agrees with equals, which
	 * compares ids only.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		
		return result;
	}

	/**
	 * Two reservations with the same id are equal whatever their other fields hold, and two with
	 * null ids are equal as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		Reservation other = (Reservation) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;

		return true;
	}

	/**
	 * Splits at commas and trims each part, so "a, b" becomes [a, b]. Null gives an empty list,
	 * while an empty string gives one empty entry.
	 */
	@SuppressWarnings("unused")
	private ArrayList<String> getReceivedInformation() {
		ArrayList<String> result = new ArrayList<String>();
		if(receivedInformation != null) {
			String[] split = receivedInformation.split(",");
			for(String s : split) {
				result.add(s.trim());
			}
		}
		return result;
	}
}
