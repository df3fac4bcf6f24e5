/*
 * Alert dialog, styled by the owning activity, that shows a single message in a custom progress
 * layout.
 */
package com.zendavio.basebookingapp.views;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

/**
 * Defines a class to show a progress-dialog.
 */
public class CustomProgressDialog extends AlertDialog {

	private TextView messageView;
	/**
	 * Holds the text until the view exists, since setMessage may run before onCreate inflates the
	 * layout.
	 */
	private String message;

	public CustomProgressDialog(AbstractWebserviceActivity context, String message) {
		super(context, context.getDialogStyle());
		this.message = message;
	}

	public CustomProgressDialog(AbstractWebserviceActivity context, int messageResId) {
		this(context, context.getString(messageResId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		messageView = (TextView) findViewById(R.id.progress_dialog_textView_message);
		// Applies the text stored by the constructor or by any earlier setMessage call.
		setMessage(message);
	}

	@Override
	public void setMessage(CharSequence message) {
		// The message must be non-null because toString() is called on it.
		this.message = message.toString();
		if (messageView != null) {
			messageView.setText(message);
		}
	}
}
