/*
 * Edits a decimal custom field in a numeric text box bounded by the field's minimum and maximum.
 * The constructor fixes the bounds and the starting number: the stored value, else the field's
 * default, else zero. getValue parses the box's text back into a CustomFieldValue.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomFloatFieldView extends CustomFieldView {
		
	private EditText editText;
	/**
	 * Never null after the constructor, because setValue turns null into 0.
	 */
	private Float defaultContents;
	private Float min;
	private Float max;

	public CustomFloatFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity c) {
		super(customField, value, c);
		// Missing bounds become Float.MAX_VALUE and -Float.MAX_VALUE, so any number passes.
		max = customField.getMaxFloat();
		if(max == null) {
			max = Float.MAX_VALUE;
		}
		min = customField.getMinFloat();
		if(min == null) {
			min = -Float.MAX_VALUE;
		}
		// A stored value takes precedence over the field's default.
		if(value != null && value.getValueFloat() != null) {
			setValue(value.getValueFloat());
		}
		else {
			setValue(customField.getDefaultContentsFloat());
		}
	}

	@Override
	public String checkValue() {
		return null;
	}

	
	@Override
	public View getValueView() {
		editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_edittext_view, null);
		// Opens a numeric keyboard that allows a decimal point.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The filter receives the bounds resolved in the constructor.
		editText.setFilters(new InputFilter[] { new InputFilterMinMaxFloat(min, max) });
		editText.setHint(getCustomField().getLabel());
		// Float.toString gives text such as "0.0" for the zero default or "2.5" for 2.5.
		editText.setText(defaultContents.toString());
		return editText;
	}
	
	@Override
	public View getUneditableValueView() {
		TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
		// Shows the starting value, since no edit box exists in this mode.
		textView.setText(defaultContents.toString());
		return textView;
	}

	@Override
	public CustomFieldValue getValue() {
		CustomFieldValue value = new CustomFieldValue();
		// editText exists only after getValueView. Empty or non-numeric text yields null, as for
		// int fields.
		try {
			value.setValueFloat(Float.parseFloat(editText.getText().toString()));
		} catch (NumberFormatException e) {
			return null;
		}
		return value;
	}
	
	private void setValue(Float value) {
		defaultContents = value;
		if(defaultContents == null) {
			defaultContents = 0.f;
		}
	}

	@Override
	public List<View> getEditableViews() {
		ArrayList<View> result = new ArrayList<View>();
		// editText stays null until getValueView has run.
		result.add(editText);
		return result;
	}

}
