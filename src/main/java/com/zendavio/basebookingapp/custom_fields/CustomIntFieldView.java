/*
 * Wraps an integer custom field: the constructor works out the starting value and the bounds,
 * getValueView builds the number input, and checkValue and getValue then read from that input.
 * Missing bounds widen to the full int range, so only the bounds that are set are enforced.
 * getValueView must run before checkValue, getValue or getEditableViews, because they all use the
 * EditText it creates. getUneditableValueView shows only the starting value, not anything typed
 * since.
 */
package com.zendavio.basebookingapp.custom_fields;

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

public class CustomIntFieldView extends CustomFieldView {
    private Integer max;
    private Integer min;
    private Integer defaultContents;
    private EditText editText;

    public CustomIntFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
        super(customField, customFieldValue, context);
        this.max = customField.getMaxInt();
        // A null maximum means no upper bound.
        if (max == null) {
            max = Integer.MAX_VALUE;
        }
        this.min = customField.getMinInt();
        // A null minimum means no lower bound.
        if (min == null) {
            min = Integer.MIN_VALUE;
        }
        // A stored value takes priority over the field's default, and if neither exists the
        // starting value stays null.
        if (customFieldValue != null && customFieldValue.getValueInt32() != null) setValue(customFieldValue.getValueInt32());
        else if (customField.getDefaultContentsInt() != null) setValue(customField.getDefaultContentsInt());
    }

    @Override
    public String checkValue() {
        String error = null;
        // Validation is skipped only when the box is empty and the field allows nulls. An empty
        // box on a field that disallows nulls reaches parseInt, which throws, so it gets the error
        // message.
        if (!editText.getText().toString().isEmpty() || !getCustomField().isAllowNullValues()) {
            try {
                Integer value = Integer.parseInt(editText.getText().toString());
                // With min 1 and max 10, "12" fails here, while "99999999999" already fails in
                // parseInt because it overflows an int. Both cases end up in the catch below.
                if (value < min || value > max) throw new IllegalArgumentException("");
            } catch (Exception e) {
                error = getCustomField().getErrorMessage();
            }
        }
        return error;
    }

    @Override
    public View getValueView() {
        editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_edittext_view, null);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setHint(getCustomField().getLabel());
        if (defaultContents != null) {
            editText.setText(defaultContents.toString());
        }
        return editText;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue result = new CustomFieldValue();
        try {
            result.setValueInt32(Integer.parseInt(editText.getText().toString()));
        } catch (Exception e) {
            // Empty or unparseable text gives null rather than a value object.
            return null;
        }
        return result;
    }

    private void setValue(Integer defaultContents) {
        this.defaultContents = defaultContents;
        if (this.defaultContents == null) this.defaultContents = 0;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }

    @Override
    public View getUneditableValueView() {
        TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        // A field with no stored value and no default shows an empty text.
        if (defaultContents != null) {
            result.setText(defaultContents.toString());
        } else {
            result.setText("");
        }
        return result;
    }
}
