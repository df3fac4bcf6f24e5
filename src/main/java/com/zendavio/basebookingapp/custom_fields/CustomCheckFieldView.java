/*
 * Presents a multi-select custom field as a column of checkboxes, one per option. The constructor
 * parses the option string and the stored or default selection. Building either value view creates
 * the boxes and records them by key. getValue and checkValue then read those boxes, so a view must
 * be built before either is called.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CustomCheckFieldView extends CustomFieldView {
	
	/**
	 * Keys to check at the start. The list is never null after the constructor and is empty when
	 * nothing is preselected.
	 */
	private ArrayList<String> defaultContents;
	private HashMap<String, String> selectionOptions;
	/**
	 * Option keys in their configured order, which fixes both the display order and the order of
	 * keys in getValue's result.
	 */
	private ArrayList<String> keys;
	/**
	 * Filled by the value views, not by the constructor.
	 */
	private HashMap<String, CheckBox> checkBoxes;
	

	public CustomCheckFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity c) {
		super(customField, value, c);
		selectionOptions = new HashMap<String, String>();
		keys = new ArrayList<String>();
		// Options come as key=label pairs separated by "|", e.g. "a=Red|b=Blue" gives keys a and b
		// with labels Red and Blue. The pipe is escaped because split takes a regular expression.
		String[] optionsArray = customField.getSelectionOptions().split("\\|");
		for(int i=0; i<optionsArray.length; i++) {
			String[] keyValuePair = optionsArray[i].split("=");
			String key = keyValuePair[0];
			keys.add(key);
			String valueString = keyValuePair[1];
			selectionOptions.put(key, valueString);
		}
		// A stored value takes precedence over the field's default.
		if(value != null && value.getValueString() != null) {
			setValue(value.getValueString());
		}
		else {
			setValue(customField.getDefaultContentString());
		}
		checkBoxes = new HashMap<String, CheckBox>();
	}
	
	/**
	 * Parses the keys to preselect, separated as getValue joins them; with the separator ";",
	 * "a;c" checks options a and c.
	 */
	private void setValue(String value) {
		defaultContents = new ArrayList<String>();
		try {
			// Pattern.quote makes the separator literal, so a separator such as "|" or "." is not
			// read as a regular expression.
			String[] defaultArray = value.split(Pattern.quote(getCustomField().getSelectedValuesSeparator()));
			for(int i=0; i<defaultArray.length; i++) {
				defaultContents.add(defaultArray[i]);
			}
		}
		catch(Exception e) {
			// no value given, nothing is preselected
		}
	}
	
	

	@Override
	public String checkValue() {
		int checkCount = 0;
		for(CheckBox cb : checkBoxes.values()) {
			if(cb.isChecked()) {
				checkCount++;
			}
		}
		// Example: with getOptionCountRequired at 2 and one box checked, 1 < 2, so the field's
		// error message is returned. A null result means the selection is valid.
		return checkCount >= getCustomField().getOptionCountRequired() ? null : getCustomField().getErrorMessage();
	}

	@Override
	public View getValueView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		for(String key : keys) {
			CheckBox cb = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
			cb.setText(selectionOptions.get(key));
			linearLayout.addView(cb);
			// Each build replaces the map entry for the key, so later reads use the newest boxes.
			checkBoxes.put(key, cb);
			if (defaultContents != null) {
				cb.setChecked(defaultContents.contains(key));
			}
		}
		return linearLayout;
	}
	
	@Override
	public View getUneditableValueView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		for(String key : keys) {
			CheckBox cb = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
			cb.setText(selectionOptions.get(key));
			linearLayout.addView(cb);
			// Disabled boxes are still registered, so getValue reports the selection that is
			// shown.
			cb.setEnabled(false);
			checkBoxes.put(key, cb);
			if (defaultContents != null) {
				cb.setChecked(defaultContents.contains(key));
			}
		}
		return linearLayout;
	}

	@Override
	public CustomFieldValue getValue() {
		CustomFieldValue value = new CustomFieldValue();
		String result = "";
		boolean first = true;
		// Checked keys are joined in keys order, with the separator placed only between them. For
		// example, a and c checked with ";" gives "a;c", and nothing checked gives an empty
		// string.
		for(String key : keys) {
			if(checkBoxes.get(key).isChecked()) {
				if(!first) {
					result += getCustomField().getSelectedValuesSeparator();
				}
				result += key;
				first = false;
			}
		}
		value.setValueString(result);
		return value;
	}

	
	@Override
	public List<View> getEditableViews() {
		ArrayList<View> result = new ArrayList<View>();
		// Order follows the HashMap, not the option order.
		for(String s : checkBoxes.keySet()) {
			result.add(checkBoxes.get(s));
		}
		return result;
	}

}
