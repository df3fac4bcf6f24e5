package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

/**
 * Base of the rows for the app's own reservation parameters. The type tells which parameter of
 * the reservation the value belongs to; it is null for display-only rows.
 */
public abstract class ParameterFieldView extends AbstractFieldView {

	private ParameterFieldType type;
	private boolean shown;

	public ParameterFieldView(AbstractWebserviceActivity context, String label, ParameterFieldType type, boolean shown, boolean editable) {
		super(context, label);
		this.type = type;
		this.shown = shown;
	}

	public ParameterFieldType getType() {
		return type;
	}

	@Override
	public boolean isShown() {
		return shown;
	}
}
