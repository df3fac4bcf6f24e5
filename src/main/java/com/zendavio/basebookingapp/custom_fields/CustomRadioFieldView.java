/*
 * Shows a custom field as a group of radio buttons, one per key=label option, in the order the
 * options are listed. The keys list keeps that order and the selectionOptions map looks up each
 * key's label. Every call to getValueView or getUneditableValueView builds new buttons and
 * replaces the entries in radioButtons. getValue and getEditableViews therefore use the buttons
 * from the most recent build.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRadioFieldView extends CustomFieldView {
    private HashMap<String, RadioButton> radioButtons;
    private HashMap<String, String> selectionOptions;
    private ArrayList<String> keys;
    private String defaultContents;

    public CustomRadioFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
        super(customField, customFieldValue, context);
        radioButtons = new HashMap<>();
        selectionOptions = new HashMap<>();
        keys = new ArrayList<>();
        // Options are encoded as "key=label" pairs separated by '|'
        String[] options = customField.getSelectionOptions().split("\\|");
        for (int i = 0; i<options.length; i++) {
            String[] splitOption = options[i].split("=");
            String key = splitOption[0];
            keys.add(key);
            String value = splitOption[1];
            // If a key appears twice, the list holds it twice but the map keeps only the last
            // label.
            selectionOptions.put(key, value);
        }
        if (customFieldValue != null && customFieldValue.getValueString() != null) defaultContents = customFieldValue.getValueString();
        else defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public View getValueView() {
        RadioGroup result = new RadioGroup(getContext());
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        result.setLayoutParams(params);
        for (String key : keys) {
            RadioButton rb = new RadioButton(getContext());
            rb.setText(selectionOptions.get(key));
            radioButtons.put(key, rb);
            result.addView(rb);
            // The button is checked after it is added to the group, so the group can find it by
            // its id.
            if (key.equals(defaultContents)) {
                result.check(rb.getId());
            }
        }
        return result;
    }

    @Override
    public View getUneditableValueView() {
        // Builds the same group as the editable view and then disables it and every button. This
        // also makes radioButtons point at these disabled buttons.
        RadioGroup result = (RadioGroup) getValueView();
        result.setEnabled(false);
        for (int i = 0; i < result.getChildCount(); i++) {
            ((RadioButton)result.getChildAt(i)).setEnabled(false);
        }
        return result;
    }

    @Override
    public CustomFieldValue getValue() {
        String result = "";
        for (String key : keys) {
            // If more than one key is checked, the last one in list order wins. If none is
            // checked, the value is an empty string.
            if (radioButtons.get(key).isChecked()) result = key;
        }
        CustomFieldValue value = new CustomFieldValue();
        value.setValueString(result);
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> result = new ArrayList<>();
        // The buttons come back in HashMap key order, which need not match the order on screen.
        for (String key : radioButtons.keySet()) {
            result.add(radioButtons.get(key));
        }
        return result;
    }
}
