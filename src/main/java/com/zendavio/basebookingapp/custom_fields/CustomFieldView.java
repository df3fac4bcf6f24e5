package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

/**
 * Base of the rows for the server-defined custom fields. The label is the field's label; the value
 * goes back to the server as a CustomFieldValue.
 */
public abstract class CustomFieldView extends AbstractFieldView {

	private CustomField customField;

	public CustomFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
		super(context, customField.getLabel());
		this.customField = customField;
	}

	/**
	 * Picks the view for the field's type. customFieldValue may be null; the view then starts
	 * from the field's default.
	 */
	public static CustomFieldView createFromCustomField(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity context) {
		switch (customField.getType()) {
			case Int:
				return new CustomIntFieldView(customField, customFieldValue, context);
			case Float:
				return new CustomFloatFieldView(customField, customFieldValue, context);
			case DateTime:
				return new CustomDateFieldView(customField, customFieldValue, context);
			case Check:
				return new CustomCheckFieldView(customField, customFieldValue, context);
			case List:
				return new CustomListFieldView(customField, customFieldValue, context);
			case Radio:
				return new CustomRadioFieldView(customField, customFieldValue, context);
			case Text:
			default:
				return new CustomTextFieldView(customField, customFieldValue, context);
		}
	}

	public CustomField getCustomField() {
		return customField;
	}

	@Override
	public abstract CustomFieldValue getValue();

	@Override
	public boolean isShown() {
		return customField.isVisible();
	}
}
