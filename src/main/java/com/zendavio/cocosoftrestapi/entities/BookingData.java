/*
 * Serializable container for the booking types, kinds and categories offered when booking, with a
 * lookup for the default booking type.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingData implements Serializable {

	private static final long serialVersionUID = 985681141284868941L;

	private ArrayList<BookingType> bookingTypes;
	private ArrayList<Kind> kinds;
	private ArrayList<Category> categories;

	public ArrayList<BookingType> getBookingTypes() {
		return bookingTypes;
	}

	public ArrayList<Kind> getKinds() {
		return kinds;
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BookingData [bookingTypes=");
		builder.append(bookingTypes);
		builder.append(", kinds=");
		builder.append(kinds);
		builder.append(", categories=");
		builder.append(categories);
		builder.append("]");
		return builder.toString();
	}

    public BookingType getDefaultBookingType() {
        // Returns the first type flagged as default in list order, or null when none is;
        // bookingTypes must be non-null here because it is iterated directly.
        for (BookingType type : bookingTypes) {
            if(type.isDefault()){
                return type;
            }
        }
        return null;
    }
}
