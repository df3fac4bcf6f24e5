/*
 * Shows a custom field whose options come as a string of key=label pairs, as a drop-down list of
 * labels. The chosen label is mapped back to its key when the value is read. The keys and labels
 * lists are filled in step at the same index, so index i in one matches index i in the other.
 * getValueView must run before getValue or getEditableViews, because they use the spinner it
 * creates.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomListFieldView extends CustomFieldView {
    private ArrayList<String> selectionOptions;
    private ArrayList<String> keys;
    private Spinner spinner;
    private String defaultContents;

    public CustomListFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
        super(customField, customFieldValue, context);
        this.selectionOptions = new ArrayList<>();
        this.keys = new ArrayList<>();
        // Options are encoded as "key=label" pairs separated by '|'
        String[] options = customField.getSelectionOptions().split("\\|");
        // For "a=Alpha|b=Beta" the keys become [a, b] and the labels become [Alpha, Beta].
        for (int i = 0; i<options.length; i++) {
            String[] splitOption = options[i].split("=");
            String key = splitOption[0];
            keys.add(i, key);
            String value = splitOption[1];
            selectionOptions.add(i, value);
        }
        // The stored value and the default are option keys, not labels.
        if (customFieldValue != null && customFieldValue.getValueString() != null) defaultContents = customFieldValue.getValueString();
        else defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        String result = (String) spinner.getSelectedItem();
        // The label is looked up by text, so if two options share a label, the key of the first
        // one is returned.
        int index = selectionOptions.indexOf(result);
        value.setValueString(keys.get(index));
        return value;
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public View getValueView() {
        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_spinner_view, null);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, selectionOptions);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // A default that matches no key leaves the spinner at the adapter's default position. An
        // empty or missing default selects the first option explicitly.
        if (defaultContents != null && defaultContents.length() != 0) {
            int i = keys.indexOf(defaultContents);
            if (i >= 0) {
                spinner.setSelection(i);
            }
        } else {
            spinner.setSelection(0);
        }
        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        try {
            // If the default matches no key, indexOf returns -1 and get throws. The catch then
            // shows an empty text.
            result.setText(selectionOptions.get(keys.indexOf(defaultContents)));
        } catch (IndexOutOfBoundsException e) {
            result.setText("");
        }
        return result;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> result = new ArrayList<>();
        result.add(spinner);
        return result;
    }
}
