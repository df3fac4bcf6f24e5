/*
 * Shows a read-only summary of one reservation passed in through the launching Intent and lets the
 * user revoke it. Tapping delete queues a DeleteReservation request whose anonymous subclass
 * routes the reply back into this activity. If the server answers with the error code that needs a
 * callcenter comment, a dialog collects the comment and a second request is sent with it. Either
 * path ends in onRevokeSuccessful, which hands RESULT_CODE_DELETED back to the caller and closes
 * the screen; other errors go to onError.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.requests.DeleteReservation;

import java.text.DateFormat;
import java.text.MessageFormat;

public class DeleteReservationActivity extends AbstractWebserviceActivity {

    /**
     * Intent key under which the caller must put a serializable Reservation; onCreate dereferences
     * it right away.
     */
    public static String EXTRA_RESERVATION = "reservation";
    /**
     * Result code set only after a successful revoke, so the launching screen can tell a deletion
     * apart from a plain back navigation.
     */
    public static int RESULT_CODE_DELETED = 42;
    private Reservation reservation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_reservation);

        // No null check follows, so launching without this extra fails at the getId call on the
        // next line.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        enrichCrashlytics("lastUsedReservationId", reservation.getId());

        if (getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
            setTitle(MessageFormat.format(getString(R.string.delete_reservation_title_with_id), reservation.getId().toString()));
        } else {
            setTitle(getString(R.string.delete_reservation_title));
        }

        AppCompatButton deleteButton = (AppCompatButton) findViewById(R.id.delete_reservation_button_delete);
        // One empty state set matches every view state, so the delete colour tints the button
        // whether it is pressed, disabled or idle.
        ColorStateList csl = new ColorStateList(
                new int[][]{new int[]{}},
                new int[]{getResources().getColor(R.color.delete_button)}
        );
        deleteButton.setSupportBackgroundTintList(csl);

        // Free-floating-only setups hide the start block; the start time is still filled in below.
        if (isFreeFloatingOnly()) {
            findViewById(R.id.delete_reservation_layout_start).setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.delete_reservation_imageView);
        ImageLoaderTools.loadImageForEntitiyType(this, EntityType.Item, reservation.getItem().getId(), iv);

        TextView tv_title = (TextView) findViewById(R.id.delete_reservation_textView_title);
        tv_title.setText(reservation.getItem().getName() + " (" + reservation.getItem().getLicencePlate() + ")");
        TextView tv_addInfo = (TextView) findViewById(R.id.delete_reservation_textView_add_info);
        String addInfo = reservation.getCategory().getName();
        // The location and city line is added only when reservations are not free-floating-only,
        // so those entities are only read in that case.
        if (!isFreeFloatingOnly()) addInfo += "\n" + reservation.getLocation().getName() + ", " + reservation.getCity().getName();
        tv_addInfo.setText(addInfo);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        TextView tv_start = (TextView) findViewById(R.id.delete_reservation_textView_start_value);
        // Date and time are formatted separately, with the time following the device's 12 or 24
        // hour setting.
        tv_start.setText(formatDateOnly(reservation.getFrom()) + " " + timeFormat.format(reservation.getFrom()));
        TextView tv_end = (TextView) findViewById(R.id.delete_reservation_textView_end_value);
        tv_end.setText(formatDateOnly(reservation.getUntil()) + " " + timeFormat.format(reservation.getUntil()));

    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    /**
     * Click handler bound to the delete button, presumably from the layout, since nothing in this
     * class registers it.
     */
    public void onDeleteReservationClicked(View view) {
        setLastUIAction("onDeleteReservationClicked");
        startRevokeReservationRequest();
    }

    private void startRevokeReservationRequest() {
        setLoading(true);

        // The server's response body is ignored; reaching deliverResponse alone counts as success.
        DeleteReservation deleteReservation = new DeleteReservation(getRequestParameter(), reservation.getId().intValue()) {
            @Override
            protected void deliverResponse(String s) {
                DeleteReservationActivity.this.setLoading(false);
                DeleteReservationActivity.this.onRevokeSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                // this error code asks for a callcenter comment before the reservation can be revoked
                if (error.getCocosoftErrorResponse() != null && error.getCocosoftErrorResponse().getSuccessCode() == -10205053) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeleteReservationActivity.this, getDialogStyle());
                    DeleteReservationActivity.this.setLoading(false);
                    builder.setTitle(R.string.revoke_callcentercomment_dialog_title);
                    builder.setMessage(R.string.revoke_callcentercomment_dialog_message);
                    // The input must be final so the positive-button listener created later can
                    // read it.
                    final AppCompatEditText input = new AppCompatEditText(DeleteReservationActivity.this);
                    input.setHint(R.string.revoke_callcentercomment_input_hint);
                    int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
                    // Horizontal padding matches the material dialog padding, with 10 px above the
                    // field and none below.
                    builder.setView(input,padding,10,padding,0);

                    // A null listener here, with the real handler attached in onShow, keeps the
                    // dialog open when the comment is empty instead of letting the default handler
                    // dismiss it.
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DeleteReservationActivity.this.setLoading(false);
                        }
                    });

                    final AlertDialog alertDialog = builder.create();
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            // getButton returns the button only once the dialog has been shown,
                            // which is why the listener is attached inside onShow.
                            Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String value = input.getText().toString();
                                    // An empty comment shows an error and leaves the dialog up so
                                    // the user can retry; a non-empty one sends the second request
                                    // first and then closes the dialog.
                                    if (!value.isEmpty()) {
                                        deleteWithCallcenterComment(value);
                                        alertDialog.dismiss();
                                    } else {
                                        showError(R.string.revoke_callcenter_error_message);
                                    }
                                }
                            });
                        }
                    });

                    alertDialog.show();
                    return;
                }
                // Any other failure, including one without a parsed server response, ends loading
                // and goes to the shared error handling.
                DeleteReservationActivity.this.setLoading(false);
                DeleteReservationActivity.this.onError(error);
            }
        };

        addRequestToQueue(deleteReservation);
    }

    private void deleteWithCallcenterComment(String callcenterComment) {
        setLastUIAction("deleteWithCallcenterComment");
        setLoading(true);

        // Same request with the user's comment added; a failure here is reported directly and does
        // not reopen the comment dialog.
        DeleteReservation deleteReservation = new DeleteReservation(getRequestParameter(), reservation.getId().intValue(), callcenterComment) {
            @Override
            protected void deliverResponse(String response) {
                // Loading is cleared inside onRevokeSuccessful, so it is not done here.
                onRevokeSuccessful();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                setLoading(false);
                DeleteReservationActivity.this.onError(error);
            }
        };

        addRequestToQueue(deleteReservation);
    }

    /**
     * Shared end point of both request paths: it logs the revoke, clears loading and drops the
     * reservation through removeReservation.
     */
    private void onRevokeSuccessful() {
        logEvent("Reservation", "Revoked", "reservationId: " + reservation.getId().toString());
        setLoading(false);
        removeReservation(reservation);
        // The result is set before finish so it reaches the caller.
        setResult(RESULT_CODE_DELETED);
        finish();
        useBackTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
