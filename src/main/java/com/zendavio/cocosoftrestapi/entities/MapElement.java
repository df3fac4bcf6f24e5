/*
 * Describes one point on a map, typed by MapElementType, with a name, position, item counts,
 * category ids and a representative item. It moves between components by Java serialization or as
 * an Android Parcel, through writeToParcel and the Parcel constructor, and those two must keep the
 * same field order. It also feeds the map clustering library as a ClusterItem. Identity is id plus
 * type, and the geofence flag is derived from type when it is unset.
 */
package com.zendavio.cocosoftrestapi.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapElement implements Serializable, ClusterItem, Parcelable {
	private static final long serialVersionUID = 6569213200578285463L;
	private int id;
	private MapElementType type;
	private String name;
	private Integer cityId;
	private GPSPosition position;
	private String description;
	private int numberOfTotalItems;
	private int numberOfAvailableItems;
	private List<Integer> categories;
	private Item representativeItem;

	private Integer representativeCategoryId;
	/**
	 * Null means unset; hasGeoFence() then derives a value from type and stores it here.
	 */
	private Boolean hasGeoFence;

	public MapElement() {
	    super();
	}

	/**
	 * Fields not passed in stay at their defaults: cityId, description, representativeCategoryId
	 * and hasGeoFence are null, and numberOfTotalItems is 0.
	 */
	public MapElement(int id, MapElementType type, String name,
			GPSPosition position, int numberOfAvailableItems,
			List<Integer> categories, Item representativeItem) {
		super();
		this.id = id;
		this.type = type;
		this.name = name;
		this.position = position;
		this.numberOfAvailableItems = numberOfAvailableItems;
		this.categories = categories;
		this.representativeItem = representativeItem;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		// Writes the ordinal, with -1 for null. The Parcel constructor reverses this by indexing
		// values(), so the enum order must be the same on both ends or the wrong constant comes
		// back.
		dest.writeInt(this.type == null ? -1 : this.type.ordinal());
		dest.writeString(this.name);
		dest.writeValue(this.cityId);
		dest.writeSerializable(this.position);
		dest.writeString(this.description);
		dest.writeInt(this.numberOfTotalItems);
		dest.writeInt(this.numberOfAvailableItems);
		dest.writeList(this.categories);
		dest.writeSerializable(this.representativeItem);
		// hasGeoFence is not written, so a copy built from this parcel starts with it null and
		// derives it again from type.
		dest.writeValue(this.representativeCategoryId);
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Changing one side without the other
	 * misreads every later field.
	 */
	protected MapElement(Parcel in) {
		this.id = in.readInt();
		int tmpType = in.readInt();
		this.type = tmpType == -1 ? null : MapElementType.values()[tmpType];
		this.name = in.readString();
		this.cityId = (Integer) in.readValue(Integer.class.getClassLoader());
		this.position = (GPSPosition) in.readSerializable();
		this.description = in.readString();
		this.numberOfTotalItems = in.readInt();
		this.numberOfAvailableItems = in.readInt();
		// readList fills an existing list, so one is created first.
		this.categories = new ArrayList<Integer>();
		in.readList(this.categories, List.class.getClassLoader());
		this.representativeItem = (Item) in.readSerializable();
		this.representativeCategoryId = (Integer) in.readValue(Integer.class.getClassLoader());
	}

	/**
	 * A null type also takes the else branch and yields true. Once the field is set, later calls
	 * return it unchanged.
	 */
	public Boolean hasGeoFence() {

	    // Wenn nicht gesetzt: Items ohne GeoFence, alles andere mit GeoFence
	    if(hasGeoFence == null) {
	        if(type == MapElementType.Item) {
	            hasGeoFence = false;
            }
            else {
	            hasGeoFence = true;
            }
        }
        return hasGeoFence;
    }

	public int getId() {
		return id;
	}

	public MapElementType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Integer getCityId() {
		return cityId;
	}

	public GPSPosition getGPSPosition() {
		// Positions that Tools.isGPSPositionLegal rejects come back as null, and getPosition
		// passes that on as a null LatLng.
		if(Tools.isGPSPositionLegal(position)) {
			return position;
		}
		return null;
	}

	public boolean hasDescription() {
		return description != null && !description.isEmpty();
	}

	public String getDescription() {
		return description;
	}

	public int getNumberOfTotalItems() {
		return numberOfTotalItems;
	}

	public int getNumberOfAvailableItems() {
		return numberOfAvailableItems;
	}

	public List<Integer> getCategories() {
		return categories;
	}

	public Item getRepresentativeItem() {
		return representativeItem;
	}

	public Integer getRepresentativeCategoryId() {
		return representativeCategoryId;
	}

	@Override
	public String toString() {
		return "MapElement [id=" + id + ", type=" + type + ", name=" + name
				+ ", cityId=" + cityId + ", position=" + position
				+ ", description=" + description + ", numberOfTotalItems="
				+ numberOfTotalItems + ", numberOfAvailableItems="
				+ numberOfAvailableItems + ", categories=" + categories
				+ ", representativeItem=" + representativeItem
				+ ", representativeCategoryId=" + representativeCategoryId
				+ "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MapElement that = (MapElement) o;
		// Name, position and counts are ignored, so the same id and the same type mean equal.
		// hashCode uses the same two fields.
		return id == that.id
				&& type == that.type;
	}

	@Override
	public int hashCode() {
		int result = id;
		// Example: id 5 with a null type gives 31*5+0 = 155.
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	@Override
	public LatLng getPosition() {
		GPSPosition gpsPosition = getGPSPosition();
		return gpsPosition != null ? new LatLng(gpsPosition.getLatitude(), gpsPosition.getLongitude()) : null;
	}

	/**
	 * Android uses this to rebuild instances through the protected Parcel constructor and to
	 * allocate typed arrays.
	 */
	public static final Parcelable.Creator<MapElement> CREATOR = new Parcelable.Creator<MapElement>() {
		public MapElement createFromParcel(Parcel source) {
			return new MapElement(source);
		}

		public MapElement[] newArray(int size) {
			return new MapElement[size];
		}
	};
}
