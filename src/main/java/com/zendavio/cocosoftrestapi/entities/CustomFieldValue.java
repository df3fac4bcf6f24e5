/*
 * Mutable holder for a single custom field value, with one nullable slot per kind: 32-bit integer,
 * string, float and date-time.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;
import java.util.Date;

public class CustomFieldValue implements Serializable {

	private static final long serialVersionUID = -3027638603234559100L;

	/**
	 * Nothing ties the slots together: setting one leaves the others as they were, so several may
	 * be filled at once.
	 */
	private Integer valueInt32;

	private String valueString;

	private Float valueFloat;

	private Date valueDateTime;

	/**
	 * Creates an instance with every slot null; values are set afterwards through the setters, and
	 * with no equals override two values compare by identity.
	 */
	public CustomFieldValue() {
	}

	public Integer getValueInt32() {
		return valueInt32;
	}

	public String getValueString() {
		return valueString;
	}

	public Float getValueFloat() {
		return valueFloat;
	}

	public Date getValueDateTime() {
		return valueDateTime;
	}

	@Override
	public String toString() {
		// Prints all four slots, with unset ones shown as null.
		StringBuilder builder = new StringBuilder();
		builder.append("CustomFieldValue [valueInt32=");
		builder.append(valueInt32);
		builder.append(", valueString=");
		builder.append(valueString);
		builder.append(", valueFloat=");
		builder.append(valueFloat);
		builder.append(", valueDateTime=");
		builder.append(valueDateTime);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * @param valueInt32
	 *            the valueInt32 to set
	 */
	public void setValueInt32(Integer valueInt32) {
		this.valueInt32 = valueInt32;
	}

	/**
	 * @param valueString
	 *            the valueString to set
	 */
	public void setValueString(String valueString) {
		this.valueString = valueString;
	}

	/**
	 * @param valueFloat
	 *            the valueFloat to set
	 */
	public void setValueFloat(Float valueFloat) {
		this.valueFloat = valueFloat;
	}

	/**
	 * @param valueDateTime
	 *            the valueDateTime to set
	 */
	public void setValueDateTime(Date valueDateTime) {
		this.valueDateTime = valueDateTime;
	}

}
