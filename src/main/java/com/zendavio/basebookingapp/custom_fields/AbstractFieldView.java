package com.zendavio.basebookingapp.custom_fields;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.List;

/**
 * Base class for one label/value form row. Subclasses supply the value views, the validation and
 * the visibility.
 */
public abstract class AbstractFieldView {
		
	private AbstractWebserviceActivity context;
	private TextView labelView;
	private String label;
	
	private LinearLayout row;
	
	public AbstractFieldView(AbstractWebserviceActivity c, String label) {
		context = c;
		this.label = label;
	}
	
	public abstract Object getValue();
	
	public abstract View getValueView();
	public abstract View getUneditableValueView();
	
	/**
	 * Returns null when the value is acceptable, otherwise an error message, as the subclasses
	 * here do.
	 */
	public abstract String checkValue();
	
	public AbstractWebserviceActivity getContext() {
		return context;
	}
	
	protected String getLabel() {
		return label;
	}
	
	public abstract List<View> getEditableViews();
	
	public TextView getLabelView() {
		return labelView;
	}

	/**
	 * Creates a {@link View} containing Label and Value.
	 * 
	 * Returns null if isShown() is false.
	 * 
	 * Creation of a new View can be forced by value of createNew.
	 * 
	 * @param createNew true if a new View shall be created
	 * @param editable true if a editable view shall be returned
	 * 
	 * @return a {@link View}containing Label and Value
	 */
	public View getRow(boolean createNew, boolean editable) {
		// The cached row is returned whatever editable is, so switching between editable and
		// read-only needs createNew.
		if(isShown()) {
			if(createNew) {
				// Rebuilding replaces labelView and the widgets that subclasses keep from their
				// value-view methods.
				row = null;
			}
			if(row == null) {
				if(editable) {
					row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items_editable, null);
				}
				else {
					row = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_vertical_items, null);
				}
				TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 0, 0, 0);
				row.setLayoutParams(lp);

				labelView = (TextView) row.findViewById(R.id.custom_field_textViewLabel);
				// The label is BBCode converted to HTML. LinkMovementMethod makes the links in it
				// clickable.
				labelView.setText(Html.fromHtml(Tools.bbcode(getLabel())));
				labelView.setMovementMethod(LinkMovementMethod.getInstance());

				// the editable value view is always built, the uneditable one replaces it if needed
				View valueView = getValueView();
				if(!editable) {
					valueView = getUneditableValueView();
				}
				LinearLayout ll = (LinearLayout) row.findViewById(R.id.custom_fields_layout);
				ll.addView(valueView);
			}
			return row;
		}
		return null;
	}
	
	/**
	 * Returns whether the FieldView should be shown.
	 * 
	 * @return true if the FieldView should be shown
	 */
	public abstract boolean isShown();
	
	@Override
	public String toString() {
		return "FieldView: " + getLabel();
	}
}
