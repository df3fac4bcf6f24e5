/*
 * Shows a choice from a list of items as a spinner. The field only appears when there is a real
 * choice to make; with one item that item is the value without showing anything. getValueView
 * creates the spinner, and getValue and getEditableViews read it when the field is shown. Items
 * are displayed through their toString, which is what ArrayAdapter uses.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class ListParameterFieldView<T> extends ParameterFieldView {
    private List<T> list;
    private Spinner spinner;
    private T selectedItem;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity context, T selectedItem, String label, ParameterFieldType type, boolean shown, boolean editable) {
        super(context, label, type, shown, editable);
        this.list = list;
        this.selectedItem = selectedItem;
    }

    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity context, T selectedItem, String label, ParameterFieldType type, boolean shown, boolean editable, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        super(context, label, type, shown, editable);
        this.list = list;
        this.selectedItem = selectedItem;
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public boolean isShown() {
        // A list of zero or one item is treated as having no choice, so the field is hidden.
        return list.size() > 1;
    }

    @Override
    public View getValueView() {
        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_spinner_view, null);
        // The listener is cleared before the adapter and the initial selection are set, and
        // attached again only afterwards.
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        if (selectedItem != null) {
            // getPosition finds the item with equals, and passing false sets the selection without
            // animating.
            spinner.setSelection(dataAdapter.getPosition(selectedItem), false);
        } else {
            spinner.setSelection(0, false);
        }
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        if(selectedItem != null) {
            result.setText(selectedItem.toString());
        } else {
            result.setText("");
        }
        return result;
    }

    @Override
    public String checkValue() {
        return null;
    }

    @Override
    public T getValue() {
        // A hidden field returns its only item without touching the spinner. The cast is unchecked
        // and relies on the adapter holding items of type T.
        return isShown() ? (T) spinner.getSelectedItem() : list.get(0);
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        // A hidden field has no editable views.
        if (isShown())list.add(spinner);
        return list;
    }
}
