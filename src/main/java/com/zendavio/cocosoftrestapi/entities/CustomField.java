/*
 * Describes one configurable input field: its label, type, visibility, validation rules and
 * default contents. The constraint and default fields are grouped per value kind (string pattern
 * and selection options, then float, int and date-time bounds), and the wrapper types let any
 * unused one stay null. There are only getters, so instances are read-only from outside the class.
 * Identity rests on the field number alone.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.CustomFieldType;

import java.io.Serializable;
import java.util.Date;

public class CustomField implements Serializable {

	private static final long serialVersionUID = -5538166732671798699L;

	/**
	 * Sole key for equals and hashCode, so two instances with the same number are equal even if
	 * every other attribute differs.
	 */
	private Integer fieldNumber;
	private String label;
	private String errorMessage;
	private CustomFieldType type;
	private boolean isVisible;

	private String pattern;

	/**
	 * Options are held as a single string, paired with the required option count and the separator
	 * for selected values.
	 */
	private String selectionOptions;
	private Integer optionCountRequired;
	private String selectedValuesSeparator;

	private String defaultContentString;

	private boolean allowNullValues;

	/**
	 * The float, int and date-time groups each hold a min, a max and a default, all as nullable
	 * object types.
	 */
	private Float minFloat;
	private Float maxFloat;

	private Float defaultContentsFloat;

	private Integer minInt;
	private Integer maxInt;

	private Integer defaultContentsInt;

	private Date minDateTime;
	private Date maxDateTime;

	private Date defaultContentsDateTime;

	public Integer getFieldNumber() {
		return fieldNumber;
	}

	public String getLabel() {
		return label;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public CustomFieldType getType() {
		return type;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public String getPattern() {
		return pattern;
	}

	public String getSelectionOptions() {
		return selectionOptions;
	}

	public Integer getOptionCountRequired() {
		return optionCountRequired;
	}

	public String getSelectedValuesSeparator() {
		return selectedValuesSeparator;
	}

	public String getDefaultContentString() {
		return defaultContentString;
	}

	public boolean isAllowNullValues() {
		return allowNullValues;
	}

	public Float getMinFloat() {
		return minFloat;
	}

	public Float getMaxFloat() {
		return maxFloat;
	}

	public Float getDefaultContentsFloat() {
		return defaultContentsFloat;
	}

	public Integer getMinInt() {
		return minInt;
	}

	public Integer getMaxInt() {
		return maxInt;
	}

	public Integer getDefaultContentsInt() {
		return defaultContentsInt;
	}

	public Date getMinDateTime() {
		return minDateTime;
	}

	public Date getMaxDateTime() {
		return maxDateTime;
	}

	public Date getDefaultContentsDateTime() {
		return defaultContentsDateTime;
	}

	@Override
	public String toString() {
		// Lists every attribute, including nullable ones, which print as null.
		StringBuilder builder = new StringBuilder();
		builder.append("CustomField [fieldNumber=");
		builder.append(fieldNumber);
		builder.append(", label=");
		builder.append(label);
		builder.append(", errorMessage=");
		builder.append(errorMessage);
		builder.append(", type=");
		builder.append(type);
		builder.append(", isVisible=");
		builder.append(isVisible);
		builder.append(", pattern=");
		builder.append(pattern);
		builder.append(", selectionOptions=");
		builder.append(selectionOptions);
		builder.append(", optionCountRequired=");
		builder.append(optionCountRequired);
		builder.append(", selectedValuesSeparator=");
		builder.append(selectedValuesSeparator);
		builder.append(", defaultContentString=");
		builder.append(defaultContentString);
		builder.append(", allowNullValues=");
		builder.append(allowNullValues);
		builder.append(", minFloat=");
		builder.append(minFloat);
		builder.append(", maxFloat=");
		builder.append(maxFloat);
		builder.append(", defaultContentsFloat=");
		builder.append(defaultContentsFloat);
		builder.append(", minInt=");
		builder.append(minInt);
		builder.append(", maxInt=");
		builder.append(maxInt);
		builder.append(", defaultContentsInt=");
		builder.append(defaultContentsInt);
		builder.append(", minDateTime=");
		builder.append(minDateTime);
		builder.append(", maxDateTime=");
		builder.append(maxDateTime);
		builder.append(", defaultContentsDateTime=");
		builder.append(defaultContentsDateTime);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash comes from fieldNumber only, matching equals: number 7 gives 31 * 1 + 7 = 38, and a
		// null number gives 31.
		result = prime * result + ((fieldNumber == null) ? 0 : fieldNumber.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomField other = (CustomField) obj;
		// Two null field numbers count as equal; otherwise the numbers are compared with
		// Integer.equals.
		if (fieldNumber == null) {
			if (other.fieldNumber != null)
				return false;
		} else if (!fieldNumber.equals(other.fieldNumber))
			return false;
		return true;
	}

}
