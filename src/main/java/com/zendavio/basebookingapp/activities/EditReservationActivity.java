/*
 * Lets the user change an existing reservation passed in through the intent: its start and end
 * time plus a set of parameter and custom fields. onCreate reads the reservation, wires the four
 * date and time fields to picker dialogs, and builds the field views once a driver list is
 * available, either from CacheAdapter or from a GetDrivers request. Saving is a chain of requests:
 * PostReservationRequest yields a request id, GetReservationOffers turns that id into offers, and
 * the first offer leads to field validation and a PutReservation. GetReservation then fetches the
 * updated reservation, which is handed back as the activity result. Start and end live in two
 * DateTime fields, and each picker change corrects the other end so that start stays before end.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.custom_fields.AbstractFieldView;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.CustomFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.requests.GetDrivers;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.PutReservation;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class EditReservationActivity extends AbstractWebserviceActivity {

    /**
     * Key for the serialized Reservation, both read from the starting intent and put back into the
     * result intent.
     */
    public static final String EXTRA_RESERVATION = "reservation";

    /**
     * Result code set in backWithReservation, after the updated reservation has been fetched.
     */
    public static final int RESULT_RESERVATION_CHANGED = 456;
    /**
     * The reservation being edited. It supplies the initial field values and the id used by every
     * request.
     */
    private Reservation reservation;
    /**
     * Built in initializeParameterViews and null until the drivers are known, which
     * onConfirmReservationClicked checks before saving.
     */
    private FieldViewHolder fieldsHolder;
    /**
     * Normal label colour, taken from the start date field, used to reset labels that a failed
     * check turned red.
     */
    private ColorStateList labelColor;

    private ScrollView scrollView;

    private EditText editTextEndDate;
    private EditText editTextEndTime;

    private EditText editTextStartDate;
    private EditText editTextStartTime;

    /**
     * Working copies of the reservation's times. The pickers edit these, and only these go into
     * the change request.
     */
    private DateTime dateTimeEnd;
    private DateTime dateTimeStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_reservation);

        // The date and time fields open dialogs on click, so the keyboard is kept hidden when the
        // screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        scrollView = (ScrollView) findViewById(R.id.base_layout);

        // Lets the ScrollView take focus ahead of its children, so touching it pulls focus away
        // from a text field.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the view still scrolls after
                // taking focus.
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The caller must put a Reservation under EXTRA_RESERVATION, because every later step
        // reads from it.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);

        enrichCrashlytics("lastUsedReservationId", reservation.getId());

        TextView tv_title = (TextView) findViewById(R.id.edit_reservation_textView_title);
        TextView tv_category = (TextView) findViewById(R.id.edit_reservation_textView_category);
        TextView tv_location = (TextView) findViewById(R.id.edit_reservation_textView_location);

        // When ids are shown, the title string serves as a MessageFormat pattern with the
        // reservation id as its argument.
        if (getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
            setTitle(MessageFormat.format(getString(R.string.edit_reservation_title), reservation.getId()));
        } else {
            setTitle(R.string.edit_reservation_title);
        }

        tv_title.setText(reservation.getItem().getName());
        tv_category.setText(reservation.getCategory().getName());
        // Location and city are shown on two lines in one text view.
        tv_location.setText(reservation.getLocation().getName()+"\n"+reservation.getCity().getName());

        // Joda DateTime values are immutable, so each picker change below assigns a new instance
        // back to these fields.
        dateTimeStart = new DateTime(reservation.getFrom());
        dateTimeEnd = new DateTime(reservation.getUntil());

        editTextEndDate = (EditText) findViewById(R.id.edit_reservation_editTextEndDate);
        editTextEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndDateClicked(view);
            }
        });
        editTextEndTime = (EditText) findViewById(R.id.edit_reservation_editTextEndTime);
        editTextEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndTimeClicked(view);
            }
        });

        editTextStartDate = (EditText) findViewById(R.id.edit_reservation_editTextStartDate);
        editTextStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartDateClicked(view);
            }
        });
        editTextStartTime = (EditText) findViewById(R.id.edit_reservation_editTextStartTime);
        editTextStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartTimeClicked(view);
            }
        });

        // Drivers are requested only when the cache holds none. The response is stored in the
        // cache, so later visits build the fields straight away.
        if (CacheAdapter.getDrivers(this) == null) {
            setLoading(true);
            GetDrivers getDrivers = new GetDrivers(getRequestParameter(), getSelectedCustomer().getId()) {
                @Override
                protected void deliverResponse(ListResponse<Driver> response) {
                    EditReservationActivity.this.setLoading(false);
                    CacheAdapter.setDrivers(EditReservationActivity.this, response.getListData());
                    EditReservationActivity.this.initializeParameterViews(response.getListData());
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    EditReservationActivity.this.onError(error);
                }
            };
            addRequestToQueue(getDrivers);
        } else {
            initializeParameterViews(CacheAdapter.getDrivers(this));
        }
    }

    /**
     * Writes the working start and end into their four text fields.
     */
    @Override
    protected void onBaseInitialized() {
        showDateTimeStart();
        showDateTimeEnd();
    }



    /**
     * Builds five fixed fields in display order: driver, ride sharing, destination, remark and
     * insurance. Each takes its preset from the reservation and its visibility from the runtime or
     * provider configuration. FieldViewHolder then lays them out, together with the provider's
     * custom fields and the reservation's custom values, in the additional fields container.
     * Clearing that container first means a repeated call replaces the fields rather than adding
     * to them.
     */
    private void initializeParameterViews(List<Driver> drivers) {
        ArrayList<ParameterFieldView> fieldsBeforeCustomFields = new ArrayList<>();
        boolean rideSharing = reservation.getAvailableForRideSharing();
        String destination = reservation.getDestination();
        String remark = reservation.getExternalRemark();
        // Only TripInsurance ticks the box; any other type, or none, leaves it unticked.
        boolean insurance = reservation.getInsuranceType() == InsuranceType.TripInsurance;

        Driver preSelectedDriver = null;
        // The reservation's own driver is preselected, like the other fields; without one, the
        // customer's main driver.
        String preSelectedDriverId = reservation.getDriver() != null ? reservation.getDriver().getId() : getSelectedCustomer().getMainDriverId();
        if (preSelectedDriverId != null) {
            for (Driver driver : drivers) {
                // The loop does not stop on a match, so if several drivers share that id, the last
                // one is preselected. With no match, or no id, nothing is preselected.
                if (driver.getId().equals(preSelectedDriverId)) {
                    preSelectedDriver = driver;
                }
            }
        }

        // Offers every fetched driver, with the one found above selected, or none if nothing
        // matched.
        ListParameterFieldView<Driver> driverField = new ListParameterFieldView<Driver>(
                drivers,
                this,
                preSelectedDriver,
                getString(R.string.driver_desc),
                ParameterFieldType.driver,
                getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(),
                true);
        fieldsBeforeCustomFields.add(driverField);

        CheckParameterFieldView rideSharingField = new CheckParameterFieldView(this,
                getString(R.string.rideshare_desc),
                getString(R.string.rideshare_value),
                ParameterFieldType.availableForRideSharing,
                rideSharing,
                getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(),
                true);
        fieldsBeforeCustomFields.add(rideSharingField);

        // The ride sharing field is passed in here, which links the destination field to that
        // check box; the remark field passes null in the same place.
        TextParameterFieldView destinationField = new TextParameterFieldView(this,
                getString(R.string.destination_desc),
                rideSharingField,
                getString(R.string.destination_error),
                true,
                ParameterFieldType.destination,
                destination,
                "",
                true,
                getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(),
                true);
        fieldsBeforeCustomFields.add(destinationField);

        TextParameterFieldView remarkField = new TextParameterFieldView(this,
                getString(R.string.remark_desc),
                null,
                null,
                false,
                ParameterFieldType.externalRemark,
                remark,
                "",
                true,
                getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark(),
                true
                );
        fieldsBeforeCustomFields.add(remarkField);

        CheckParameterFieldView insuranceField = new CheckParameterFieldView(this,
                getString(R.string.insurance_desc),
                getString(R.string.insurance_value),
                ParameterFieldType.insuranceType,
                insurance,
                getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(),
                true);
        fieldsBeforeCustomFields.add(insuranceField);

        // Stays empty, so no fields follow the custom fields.
        ArrayList<ParameterFieldView> fieldsAfterCustomFields = new ArrayList<>();

        LinearLayout ll = (LinearLayout) findViewById(R.id.edit_reservation_additional_fields);
        ll.removeAllViews();

        // Replaces any earlier holder, so validation and saving always work on the fields
        // currently shown.
        fieldsHolder = new FieldViewHolder(fieldsBeforeCustomFields,
                getProviderConfiguration().getCustomFields(),
                fieldsAfterCustomFields,
                reservation.getCustomFieldValues(),
                this, ll, true);

        // Read after the fields exist, just before loading ends, so checkFieldsAndMoveOn has a
        // colour to restore.
        labelColor = editTextStartDate.getTextColors();
        setLoading(false);
    }


    /**
     * Opens a time picker at the current end time. On selection, seconds and milliseconds are
     * zeroed, the start is pulled back if needed, and the end is redrawn. Selectable times are
     * built from the provider's minutes per unit, but a reservation with its own behaviour uses
     * that behaviour's unit instead.
     */
    public void onEndTimeClicked(View view) {
        setLastUIAction("onEndTimeClicked");
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
                dateTimeEnd = dateTimeEnd.withTime(hourOfDay, minuteOfHour, 0, 0);
                correctStartDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getHourOfDay(), dateTimeEnd.getMinuteOfHour(), DateFormat.is24HourFormat(this));
        int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
        if (reservation.getBehaviour() != null) {
            minutesPerUnit = reservation.getBehaviour().getReservationUnitInMinutes();
        }
        Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
        tpd.setSelectableTimes(timepoints);
        tpd.setThemeDark(isDarkTheme());
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Equal times count as invalid, because the test is "not before". In that case the end becomes
     * start plus the default booking length in hours. Example: end 17:00, start moved to 18:00,
     * default 2, so end becomes 20:00. With a default of 0 the two stay equal. The end field is
     * redrawn either way.
     */
    private void correctEndDateIfNeeded() {
        if (!dateTimeStart.isBefore(dateTimeEnd)) {
            dateTimeEnd = this.dateTimeStart.plusHours(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLength());
        }
        showDateTimeEnd();
    }

    /**
     * Mirror of correctEndDateIfNeeded. Example: start 10:00, end moved to 09:00, default 2, so
     * start becomes 07:00. If end is still after start, only the start field is redrawn.
     */
    private void correctStartDateIfNeeded() {
        if (!dateTimeEnd.isAfter(dateTimeStart)) {
            dateTimeStart = this.dateTimeEnd.minusHours(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLength());
        }
        showDateTimeStart();
    }

    public void onEndDateClicked(View view) {
        setLastUIAction("onEndDateClicked");
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                // The picker counts months from zero and Joda counts them from one, hence the +1
                // here and the -1 when the dialog opens. withDate keeps the time of day.
                dateTimeEnd = dateTimeEnd.withDate(year, month + 1, dayOfMonth);
                correctStartDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getYear(), dateTimeEnd.getMonthOfYear() - 1, dateTimeEnd.getDayOfMonth());
        dpd.setThemeDark(isDarkTheme());
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * The time uses Android's time format for the user's settings, which may be 12 or 24 hour.
     */
    private void showDateTimeEnd() {
        editTextEndDate.setText(formatDateOnly(dateTimeEnd));
        editTextEndTime.setText(DateFormat.getTimeFormat(this).format(dateTimeEnd.toDate()));
    }

    private void showDateTimeStart() {
        editTextStartDate.setText(formatDateOnly(dateTimeStart));
        editTextStartTime.setText(DateFormat.getTimeFormat(this).format(dateTimeStart.toDate()));
    }

    public void onStartTimeClicked(View view) {
        setLastUIAction("onStartTimeClicked");
        // Same as onEndTimeClicked, but it edits the start and corrects the end.
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
                dateTimeStart = dateTimeStart.withTime(hourOfDay, minuteOfHour, 0, 0);
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getHourOfDay(), dateTimeStart.getMinuteOfHour(), DateFormat.is24HourFormat(this));
        int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
        if (reservation.getBehaviour() != null) {
            minutesPerUnit = reservation.getBehaviour().getReservationUnitInMinutes();
        }
        Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
        tpd.setSelectableTimes(timepoints);
        tpd.setThemeDark(isDarkTheme());
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    public void onStartDateClicked(View view) {
        setLastUIAction("onStartDateClicked");
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                // Same month shift as in onEndDateClicked; a start moved past the end pushes the
                // end forward.
                dateTimeStart = dateTimeStart.withDate(year, month + 1, dayOfMonth);
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getYear(), dateTimeStart.getMonthOfYear() - 1, dateTimeStart.getDayOfMonth());
        dpd.setThemeDark(isDarkTheme());
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * First step of saving. The progress dialog opened here stays up through the whole request
     * chain and is hidden on error, on rejection, or in backWithReservation.
     */
    private void startChangeReservationTask() {
        showProgressDialog(getString(R.string.edit_reservation_wait_message));
        // Only the working times go into this request; the field values are sent later with
        // PutReservation.
        ReservationRequest request = reservation.createChangeRequest(dateTimeStart.toDate(), dateTimeEnd.toDate());
        PostReservationRequest postReservationRequest = new PostReservationRequest(getRequestParameter(), request) {

            @Override
            public void deliverRequestError(RequestError error) {
                EditReservationActivity.this.onError(error);
            }

            @Override
            public void deliverRequestId(int id) {
                // The request id from the post is used to fetch the offers for that change.
                GetReservationOffers getReservationOffers = new GetReservationOffers(getRequestParameter(), id) {
                    @Override
                    public void deliverRequestError(RequestError error) {
                        EditReservationActivity.this.onError(error);
                    }

                    @Override
                    protected void deliverResponse(ListResponse<ReservationOffer> response) {
                        // A change counts as possible when maxCount is absent or nonzero and the
                        // list holds at least one offer. Example: maxCount 0 with data, or an
                        // empty or null list, shows the "not possible" error. Only the first offer
                        // is used.
                        if ((response.getMaxCount() == null || response.getMaxCount() != 0) && response.getListData() != null && response.getListData().size() != 0) {
                            EditReservationActivity.this.checkFieldsAndMoveOn(response.getListData().get(0));
                        } else {
                            EditReservationActivity.this.hideProgressDialog();
                            EditReservationActivity.this.showError(EditReservationActivity.this.getString(R.string.edit_reservation_changes_not_possible));
                            EditReservationActivity.this.setLoading(false);
                        }
                    }
                };
                EditReservationActivity.this.addRequestToQueue(getReservationOffers);
            }
        };
        addRequestToQueue(postReservationRequest);
    }

    /**
     * Runs once an offer exists. Labels of visible fields are reset first, then checkFields
     * returns the failing fields. Each failing label turns red and its checkValue text adds one "-
     * " line to the message, and the view scrolls to the first failure. With no failures, all
     * values are gathered into PostReservationData and sent with PutReservation.
     */
    private void checkFieldsAndMoveOn(ReservationOffer offer) {
        PostReservationData postReservationData = new PostReservationData();
        Iterator<AbstractFieldView> fieldIterator = fieldsHolder.getAllFields().iterator();
        AbstractFieldView afv;
        while (fieldIterator.hasNext()) {
            afv = fieldIterator.next();
            if (afv.isShown()) {
                afv.getLabelView().setTextColor(labelColor);
            }
        }
        ArrayList<AbstractFieldView> checkFields = fieldsHolder.checkFields();
        if (!checkFields.isEmpty()) {
            String errorMessage = "";
            boolean first = true;
            fieldIterator = checkFields.iterator();
            while (fieldIterator.hasNext()) {
                afv = fieldIterator.next();
                afv.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_light));
                if (!first) {
                    errorMessage += "\n";
                }
                first = false;
                errorMessage += "- " + afv.checkValue();
            }
            // Reloaded from the layout in case the field is unset, since the scroll below needs
            // it.
            if (scrollView == null) {
                scrollView = (ScrollView) findViewById(R.id.base_layout);
            }
            // Scrolls to the bottom of the first failing field's row plus a fixed 500-pixel
            // offset.
            scrollView.smoothScrollTo(0, checkFields.get(0).getRow(false, true).getBottom() + 500);
            hideProgressDialog();
            showError(errorMessage);
        } else {
            // extract custom field and parameter field values
            HashMap<Integer, CustomFieldValue> customFieldValues = new HashMap<Integer, CustomFieldValue>();
            fieldIterator = fieldsHolder.getAllFields().iterator();
            while (fieldIterator.hasNext()) {
                AbstractFieldView cfv = fieldIterator.next();

                if (cfv instanceof CustomFieldView) {
                    customFieldValues.put(((CustomFieldView) cfv).getCustomField().getFieldNumber(),
                            ((CustomFieldView) cfv).getValue());
                }

                // Each parameter type goes to its own setter; types without a case are left unset.
                // callcenterComment is handled although no such field is built in this screen.
                if (cfv instanceof ParameterFieldView) {
                    ParameterFieldType type = ((ParameterFieldView) cfv).getType();
                    switch (type) {
                        case externalRemark:
                            postReservationData.setExternalRemark((String) cfv.getValue());
                            break;
                        case callcenterComment:
                            postReservationData.setCallcenterComment((String) cfv.getValue());
                            break;
                        case destination:
                            postReservationData.setDestination((String) cfv.getValue());
                            break;
                        case availableForRideSharing:
                            postReservationData.setAvailableForRideSharing((Boolean) cfv.getValue());
                            break;
                        case driver:
                            postReservationData.setDriver((Driver) cfv.getValue());
                            break;
                        case insuranceType:
                            // A ticked box sends TripInsurance, an unticked one NoInsurance.
                            postReservationData.setInsuranceType(((Boolean) cfv.getValue()) ? InsuranceType.TripInsurance : InsuranceType.NoInsurance);
                            break;
                    }
                }
            }
            postReservationData.setCustomFieldValues(customFieldValues);
            // The offer id ties the update to the accepted offer, and the reservation id names
            // which reservation to change.
            postReservationData.setOfferId(offer.getId());
            postReservationData.setReservationId(reservation.getId());
            PutReservation putReservation = new PutReservation(getRequestParameter(), postReservationData) {

                @Override
                protected void deliverResponse(String response) {
                    // The response body is ignored; the reservation is fetched again to get its
                    // updated state.
                    EditReservationActivity.this.onReservationChanged(EditReservationActivity.this.reservation.getId());
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    EditReservationActivity.this.onError(error);
                }
            };

            addRequestToQueue(putReservation);
        }
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    /**
     * Every request in this screen reports failure here, so the progress dialog is hidden before
     * the shared error handling runs.
     */
    @Override
    public void onError(RequestError requestError) {
        hideProgressDialog();
        super.onError(requestError);
    }

    /**
     * Last step of saving: loads the reservation by id and returns it to the caller.
     */
    private void onReservationChanged(int reservationId) {
        GetReservation getReservation = new GetReservation(getRequestParameter(), reservationId) {
            @Override
            protected void deliverResponse(Reservation response) {
                EditReservationActivity.this.backWithReservation(response);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                EditReservationActivity.this.onError(error);
            }
        };
        addRequestToQueue(getReservation);

    }

    /**
     * Reuses the starting intent, so the caller finds the updated reservation under the same
     * EXTRA_RESERVATION key it used to pass it in.
     */
    private void backWithReservation(Reservation response) {
        hideProgressDialog();
        saveReservation(response);
        setLoading(false);
        Intent i = getIntent();
        i.putExtra(EXTRA_RESERVATION, response);
        setResult(RESULT_RESERVATION_CHANGED, i);
        finish();
        useBackTransition();
    }

    public void onConfirmReservationClicked(View view) {
        setLastUIAction("onConfirmReservationClicked");
        // Without the drivers the fields were never built, so there is nothing to save.
        if (fieldsHolder != null) {
            startChangeReservationTask();
        }
    }

    @Override
    public void onBackPressed() {
        // Plays the back transition after the default back handling.
        super.onBackPressed();
        useBackTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
