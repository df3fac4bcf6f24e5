/*
 * Shows a boolean parameter as a single checkbox, either editable or disabled, and reports whether
 * it is checked.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class CheckParameterFieldView extends ParameterFieldView {
	
	private String text;
	/**
	 * Initial state, which getValue also returns when the field is not shown.
	 */
	private boolean checked;
	private CheckBox checkBox;

	public CheckParameterFieldView(AbstractWebserviceActivity c, String label, String text, ParameterFieldType type, boolean checked, boolean shown, boolean editable) {
		super(c, label, type, shown, editable);
		this.text = text;
		this.checked = checked;
	}
	
	@Override
	public View getValueView() {
		// Each call inflates a new checkbox and replaces the stored reference, so getValue reads
		// whichever box was built last.
		checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
		checkBox.setText(text);
		checkBox.setChecked(checked);
		return checkBox;
	}
	
	@Override
	public View getUneditableValueView() {
		// Reuses the editable checkbox and disables it, so checkBox is set in both modes.
		View checkView = getValueView();
		checkView.setEnabled(false);
		return checkView;
	}
	
	@Override
	public String checkValue() {
		// Every state is acceptable, so there is never an error message.
		return null;
	}
	
	@Override
	public Boolean getValue() {
		// When the field is shown, checkBox must already exist, which means a value view must have
		// been built first.
		return isShown() ? checkBox.isChecked() : checked;
	}

	@Override
	public List<View> getEditableViews() {
		List<View> list = new ArrayList<>();
		if(isShown()) {
			list.add(checkBox);
		}
		return list;
	}
}
