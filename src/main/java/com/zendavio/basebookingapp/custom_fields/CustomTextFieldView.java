/*
 * Wraps a free-text custom field: a single-line text box, checked against the field's optional
 * regular-expression pattern. getValueView creates the EditText, and checkValue, getValue and
 * getEditableViews then read from it, so it must be called first.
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

public class CustomTextFieldView extends CustomFieldView {
    private String defaultContents;
    private EditText editText;

    public CustomTextFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
        super(customField, customFieldValue, context);
        // Without a stored value the field's default string is used; a field without one starts
        // empty.
        if (customFieldValue != null && customFieldValue.getValueString() != null) defaultContents = customFieldValue.getValueString();
        else defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public String checkValue() {
        String value = editText.getText().toString();
        // A null or empty pattern accepts any text. Otherwise String.matches must match the whole
        // text, so with pattern [0-9]{4} the text "123" returns the error message.
        if (getCustomField().getPattern() == null || getCustomField().getPattern().length() == 0
                || value.matches(getCustomField().getPattern())) {
            return null;
        } else {
            return getCustomField().getErrorMessage();
        }
    }

    @Override
    public View getValueView() {
        editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_edittext_view, null);
        editText.setText(defaultContents);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine();
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        // Shows the starting value, not what was typed into the editable view.
        result.setText(defaultContents);
        return result;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue result = new CustomFieldValue();
        result.setValueString(editText.getText().toString());
        return result;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> result = new ArrayList<>();
        result.add(editText);
        return result;
    }
}
