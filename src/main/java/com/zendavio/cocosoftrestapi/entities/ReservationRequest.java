package com.zendavio.cocosoftrestapi.entities;

import java.util.Date;

/**
 * Body of a reservation request: a new booking, or a change of reservationId. Unset ids stay null
 * and are left out of the JSON. The setters return this request, so calls can be chained.
 */
public class ReservationRequest {

	private Integer reservationId;
	private Integer customerId;
	private Date from;
	private Date until;
	private Integer itemId;
	private Integer kindId;
	private Integer categoryId;
	private Integer locationId;
	private Integer cityId;
	private String driverId;
	private Integer reservationType;

	/**
	 * reservationType is taken from the booking type's id.
	 */
	public static ReservationRequest newChangeReservationRequest(Integer reservationId, int customerId, Date from, Date until,
			int itemId, int kindId, int categoryId, int locationId, int cityId, BookingType bookingType, String driverId) {
		ReservationRequest request = new ReservationRequest()
				.setCustomerId(customerId)
				.setFrom(from)
				.setUntil(until)
				.setItemId(itemId)
				.setCategoryId(categoryId)
				.setLocationId(locationId)
				.setCityId(cityId)
				.setDriverId(driverId);
		request.reservationId = reservationId;
		request.kindId = kindId;
		if (bookingType != null) {
			request.reservationType = bookingType.getId();
		}
		return request;
	}

	public ReservationRequest setCustomerId(int customerId) {
		this.customerId = customerId;
		return this;
	}

	public ReservationRequest setFrom(Date from) {
		this.from = from;
		return this;
	}

	public ReservationRequest setUntil(Date until) {
		this.until = until;
		return this;
	}

	public ReservationRequest setItemId(int itemId) {
		this.itemId = itemId;
		return this;
	}

	public ReservationRequest setCategoryId(int categoryId) {
		this.categoryId = categoryId;
		return this;
	}

	public ReservationRequest setLocationId(int locationId) {
		this.locationId = locationId;
		return this;
	}

	public ReservationRequest setCityId(Integer cityId) {
		this.cityId = cityId;
		return this;
	}

	public ReservationRequest setDriverId(String driverId) {
		this.driverId = driverId;
		return this;
	}

	public ReservationRequest setReservationType(int reservationType) {
		this.reservationType = reservationType;
		return this;
	}
}
