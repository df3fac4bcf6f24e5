package com.zendavio.basebookingapp.custom_fields;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is a float within min..max (both inclusive).
 */
public class InputFilterMinMaxFloat implements InputFilter {

	private float min;
	private float max;

	public InputFilterMinMaxFloat(Float min, Float max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		try {
			float value = Float.parseFloat(result);
			if (value >= min && value <= max) {
				// null keeps the edit as typed
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: rejected below
		}
		return "";
	}
}
