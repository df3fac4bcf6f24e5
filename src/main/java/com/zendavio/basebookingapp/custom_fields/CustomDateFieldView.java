/*
 * Edits a date-time custom field through two text fields, one opening a date picker and the other
 * a time picker. The current value lives in a single Calendar, defaultContents. The pickers change
 * it in place and updateUI rewrites both texts, so getValue returns the picked moment without
 * reading the text. The constructor takes that Calendar from the stored value, else from the
 * field's default, else from the current time. It also reads optional lower and upper bounds.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomDateFieldView extends CustomFieldView {
		
	private Calendar defaultContents;
	/**
	 * Lower bound, set to null when the field gives none.
	 */
	private Calendar min = Calendar.getInstance();
	private Calendar max;
	private EditText dateView;
	private EditText timeView;

	public CustomDateFieldView(CustomField customField, CustomFieldValue value, AbstractWebserviceActivity c) {
		super(customField, value, c);
		
		try {
			// setTime on a null date throws, and the catch turns that into a null bound.
			min.setTime(customField.getMinDateTime());
		}
		catch(Exception e) {
			min = null;
		}
		max = Calendar.getInstance();
		try {
			max.setTime(customField.getMaxDateTime());
			// The upper bound is pulled back one minute, e.g. a maximum of 18:00 is kept as 17:59.
			max.add(Calendar.MINUTE, -1);
		}
		catch(Exception e) {
			max = null;
		}
		// A stored value takes precedence over the field's default.
		if(value != null && value.getValueDateTime() != null) {
			setValue(value.getValueDateTime());
		}
		else {
			setValue(customField.getDefaultContentsDateTime());
		}
	}

	@Override
	public String checkValue() {
		return null;
	}

	

	@Override
	public View getValueView() {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_date_view, null);
		dateView = (EditText) ll.findViewById(R.id.custom_field_editTextDate);
		timeView = (EditText) ll.findViewById(R.id.custom_field_editTextTime);
		dateView.setText(Tools.getDateString(defaultContents, getContext()));
		// The initial time text uses the default locale's short format, while updateUI later uses
		// Android's time format for the context.
		timeView.setText(java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(defaultContents.getTime()));
		dateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
						// The month goes back unchanged into Calendar.MONTH, the same zero-based
						// value the picker was opened with.
						defaultContents.set(Calendar.YEAR, year);
						defaultContents.set(Calendar.MONTH, month);
						defaultContents.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						updateUI();
					}
				}, defaultContents.get(Calendar.YEAR), defaultContents.get(Calendar.MONTH), defaultContents.get(Calendar.DAY_OF_MONTH));
				dpd.setThemeDark(getContext().isDarkTheme());
				dpd.show(getContext().getFragmentManager(), "Datepickerdialog");
			}
		});

		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
						// Only hour and minute are set. The seconds argument is ignored, and the
						// Calendar keeps its earlier seconds.
						defaultContents.set(Calendar.HOUR_OF_DAY, hourOfDay);
						defaultContents.set(Calendar.MINUTE, minuteOfHour);
						updateUI();
					}
				}, defaultContents.get(Calendar.HOUR_OF_DAY), defaultContents.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));
				tpd.setThemeDark(getContext().isDarkTheme());
				tpd.show(getContext().getFragmentManager(), "Timepickerdialog");
			}
		});
		return ll;
	}
	
	@Override
	public View getUneditableValueView() {
		TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
		// These formats follow the device's locale and its 12/24-hour setting.
		java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		textView.setText(dateFormat.format(defaultContents.getTime()) + " " + timeFormat.format(defaultContents.getTime()));
		return textView;
	}
	
	/**
	 * Requires getValueView to have run, since it writes to dateView and timeView.
	 */
	public void updateUI() {
		this.dateView.setText(Tools.getDateString(defaultContents, getContext()));
		java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
		this.timeView.setText(timeFormat.format(defaultContents.getTime()));
	}

	@Override
	public CustomFieldValue getValue() {
		CustomFieldValue value = new CustomFieldValue();
		// Returns the Calendar's current moment, including any edits made through the pickers.
		value.setValueDateTime(defaultContents.getTime());
		return value;
	}
	
	private void setValue(Date value) {
		// A null date makes setTime throw, which leaves the current time as the value.
		defaultContents = Calendar.getInstance();
		try {
			defaultContents.setTime(value);
		}
		catch(Exception e) {
			defaultContents = Calendar.getInstance();
		}
	}

	
	@Override
	public List<View> getEditableViews() {
		ArrayList<View> result = new ArrayList<View>();
		// Both entries are null until getValueView has run.
		result.add(dateView);
		result.add(timeView);
		return result;
	}

}
