/*
 * Builds and tracks the rows of a form in a fixed order: the leading parameter fields, then the
 * visible custom fields, then the trailing parameter fields. Custom fields are added only when the
 * reservation configuration turns them on. The constructor adds a row to the layout for each shown
 * field, and the other methods then validate, enable or make clickable the fields it collected.
 * Fields that are not shown are still kept in allFields.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.widget.LinearLayout;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.Map;

public class FieldViewHolder {
    private ArrayList<AbstractFieldView> allFields;

    public FieldViewHolder(ArrayList<ParameterFieldView> fieldsBeforeCustomFields,
                           ArrayList<CustomField> customFields,
                           ArrayList<ParameterFieldView> fieldsAfterCustomFields,
                           Map<Integer, CustomFieldValue> values,
                           AbstractWebserviceActivity context, LinearLayout layout, boolean editable) {
        allFields = new ArrayList<>();
        allFields.addAll(fieldsBeforeCustomFields);
        if (context.getRuntimeConfiguration().getReservationConfiguration().getShowCustomFields()) {
            for (CustomField cf : customFields) {
                if (cf.isVisible()) {
                    // A custom field's stored value is looked up by its field number, and a null
                    // map means no field has a stored value.
                    if (values != null)allFields.add(CustomFieldView.createFromCustomField(cf, values.get(cf.getFieldNumber()), context));
                    else allFields.add(CustomFieldView.createFromCustomField(cf, null, context));
                }
            }
        }
        // The trailing list may be null, while the leading list must not be.
        if (fieldsAfterCustomFields != null) allFields.addAll(fieldsAfterCustomFields);

        for (AbstractFieldView view : allFields) {
            if (view.isShown()) {
                // The first argument to getRow is always true here, and the editable flag is
                // passed through unchanged.
                layout.addView(view.getRow(true, editable));
            }
        }
    }

    public ArrayList<AbstractFieldView> checkFields() {
        ArrayList<AbstractFieldView> result = new ArrayList<>();
        for (AbstractFieldView cfv : allFields) {
            if (cfv.isShown()) {
                String message = cfv.checkValue();
                // Only shown fields are validated, and a field counts as failing only when its
                // message is non-empty.
                if (message != null && message.length() > 0) result.add(cfv);
            }
        }
        return result;
    }

    public void setEnabled(boolean enabled) {
        for (AbstractFieldView cfv : allFields) {
             for (View v : cfv.getEditableViews()) {
                 // A field may report null views, for example when its input was never built, and
                 // those are skipped.
                 if (v != null)v.setEnabled(enabled);
             }
        }
    }

    public void setClickable(boolean clickable) {
        for (AbstractFieldView cfv : allFields) {
            for (View v : cfv.getEditableViews()) {
                if (v != null)v.setClickable(clickable);
            }
        }
    }

    /**
     * Returns the live list, so changes to it affect later calls to checkFields, setEnabled and
     * setClickable.
     */
    public ArrayList<AbstractFieldView> getAllFields() {
        return allFields;
    }
}
