/*
 * Bundles the inputs of one booking (map elements, start and end dates, booking data, estimate
 * result and driver id) as a Parcelable, so they can be passed between Android components.
 * writeToParcel and the private Parcel constructor must handle the fields in the same order.
 */
package com.zendavio.basebookingapp.tools;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.MapElement;

import java.util.ArrayList;
import java.util.Date;

public class BookDataWrapper implements Parcelable {
    
    /**
     * Android requires this CREATOR to rebuild instances from a Parcel; it delegates to the
     * private constructor.
     */
    public static final Creator<BookDataWrapper> CREATOR = new Creator<BookDataWrapper>() {
        @Override
        public BookDataWrapper createFromParcel(Parcel source) {return new BookDataWrapper(source);}

        @Override
        public BookDataWrapper[] newArray(int size) {return new BookDataWrapper[size];}
    };
    private ArrayList<MapElement> mapElements;
    private Date start;
    private Date end;
    private BookingData bookingData;
    private EstimateResult estimateResult;

    private String driverId;

    public BookDataWrapper(ArrayList<MapElement> mapElements, Date start, Date end, BookingData bookingData, EstimateResult estimateResult, String driverId) {
        this.mapElements = mapElements;
        this.start = start;
        this.end = end;
        this.bookingData = bookingData;
        this.estimateResult = estimateResult;
        this.driverId = driverId;
    }

    /**
     * @return default booking type id or -1 in case no default booking type is defined.
     */
    public int getDefaultBookingTypeId() {
        // Stays -1 when any exception occurs, including a null booking data object or a null
        // default booking type.
        int bookingTypeId = -1;
        try {
            bookingTypeId = getBookingData().getDefaultBookingType().getId();
        } catch (Exception e) {}
        return bookingTypeId;
    }

    public EstimateResult getEstimateResult() {
        return estimateResult;
    }

    public BookingData getBookingData() {
        return bookingData;
    }

    public ArrayList<MapElement> getMapElements() {return mapElements;}

    public Date getStart() {return start;}

    public Date getEnd() {return end;}

    public String getDriverId() {
        return driverId;
    }

    @Override
    public int describeContents() {return 0;}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mapElements);
        // A null date is written as the sentinel -1 and read back as null by the Parcel
        // constructor.
        dest.writeLong(start != null ? start.getTime() : -1);
        dest.writeLong(end != null ? end.getTime() : -1);
        // Both objects travel through Java serialization, so their classes have to be Serializable
        // for the cast on read to work.
        dest.writeSerializable(bookingData);
        dest.writeSerializable(estimateResult);
        dest.writeString(driverId);
    }

    private BookDataWrapper(Parcel in) {
        // Reads must follow writeToParcel exactly: typed list, start, end, booking data, estimate
        // result, driver id.
        this.mapElements = in.createTypedArrayList(MapElement.CREATOR);
        long tmpStart = in.readLong();
        this.start = tmpStart == -1 ? null : new Date(tmpStart);
        long tmpEnd = in.readLong();
        this.end = tmpEnd == -1 ? null : new Date(tmpEnd);
        this.bookingData = (BookingData) in.readSerializable();
        this.estimateResult = (EstimateResult) in.readSerializable();
        this.driverId = in.readString();
    }
}
