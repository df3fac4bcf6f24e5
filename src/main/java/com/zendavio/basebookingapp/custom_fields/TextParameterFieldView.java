/*
 * Wraps a plain text parameter as an AppCompatEditText, with an optional link to a checkbox field
 * that makes the text required while it is checked. getValueView must run before checkValue,
 * because the latter reads the text box it creates. getValue reads the box only while the field is
 * shown.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class TextParameterFieldView extends ParameterFieldView {
    private String contents;
    private String hint;
    private AppCompatEditText editText;
    private String errorText;
    private CheckParameterFieldView dependency;
    private boolean singleLine;
    private boolean canBeEmpty;

    public TextParameterFieldView(AbstractWebserviceActivity context, String label, CheckParameterFieldView dependency, String errorText, boolean singleLine, ParameterFieldType type, String contents, String hint, boolean canBeEmpty, boolean shown, boolean editable) {
        super(context, label, type, shown, editable);
        this.dependency = dependency;
        this.errorText = errorText;
        this.singleLine = singleLine;
        this.contents = contents;
        this.hint = hint;
        this.canBeEmpty = canBeEmpty;
    }

    @Override
    public View getValueView() {
        editText = new AppCompatEditText(getContext());
        editText.setText(contents);
        editText.setHint(hint);
        if (singleLine) editText.setSingleLine();
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView result = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        result.setText(contents);
        return result;
    }

    @Override
    public String checkValue() {
        // When the dependency is checked and the box is empty, the error comes back even if
        // canBeEmpty is true. In every other case only canBeEmpty decides whether empty text is
        // allowed.
        if (dependency == null || !dependency.getValue() || !editText.getText().toString().isEmpty()) {
            if (!canBeEmpty && editText.getText().toString().isEmpty()) {
                return errorText;
            }
            return null;
        } else {
            return errorText;
        }
    }

    @Override
    public String getValue() {
        // A hidden field returns the contents it was constructed with.
        return isShown() ? editText.getText().toString() : contents;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<>();
        if (isShown())list.add(editText);
        return list;
    }
}
