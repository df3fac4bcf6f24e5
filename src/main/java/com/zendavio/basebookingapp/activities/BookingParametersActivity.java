/*
 * Lets the user set a booking's start and end date and time, an optional planned distance and a
 * customer, then returns them to the calling activity as result extras. Start and end arrive as
 * Date extras, are trimmed to whole minutes and kept in two Joda DateTime fields. Each picker
 * callback replaces one of them, calls the matching correct...IfNeeded method to move the other by
 * the default booking length when start is no longer before end, and then redisplays both.
 * onBaseInitialized fills the fields first, and onShowClicked writes everything back into the
 * launching intent and finishes.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.MapFragment;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.util.Date;

import org.joda.time.DateTime;

public class BookingParametersActivity extends AbstractWebserviceActivity {

    /**
     * Keys are shared by the incoming intent and the result intent; the two date keys carry
     * java.util.Date values in both directions.
     */
    public static String EXTRA_DATE_START = "dateTimeStart";

    public static String EXTRA_DATE_END = "dateTimeEnd";

    public static String EXTRA_SHOW_CUSTOMER_SELECTION = "showCustomerSelection";

    public static String EXTRA_KM = "km";

    private EditText editTextStartTime;

    private EditText editTextEndTime;

    private EditText editTextStartDate;

    private EditText editTextEndDate;

    private EditText editTextKM;

    /**
     * Joda DateTime is immutable, so every change in this class assigns a new value to the field
     * instead of modifying it.
     */
    private DateTime dateTimeStart;

    private DateTime dateTimeEnd;

    private Customer selectedCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_parameter);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The extra is cast to Date. Seconds and milliseconds are cleared so that, for example,
        // 10:15:42.300 becomes 10:15:00.000, which matches pickers that only offer hours and
        // minutes.
        dateTimeStart = new DateTime((Date) getIntent().getSerializableExtra(EXTRA_DATE_START));
        dateTimeStart = dateTimeStart.withMillisOfSecond(0).withSecondOfMinute(0).toDateTime();

        dateTimeEnd = new DateTime((Date) getIntent().getSerializableExtra(EXTRA_DATE_END));
        dateTimeEnd = dateTimeEnd.withMillisOfSecond(0).withSecondOfMinute(0).toDateTime();

        editTextEndDate = (EditText)findViewById(R.id.booking_parameters_editTextEndDate);
        editTextEndDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onEndDateClicked(view);
            }
        });

        editTextEndTime = (EditText)findViewById(R.id.booking_parameters_editTextEndTime);
        editTextEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onEndTimeClicked(view);
            }
        });

        editTextStartDate = (EditText)findViewById(R.id.booking_parameters_editTextStartDate);
        editTextStartDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onStartDateClicked(view);
            }
        });
        editTextStartTime = (EditText)findViewById(R.id.booking_parameters_editTextStartTime);
        editTextStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onStartTimeClicked(view);
            }
        });

        // The distance field is looked up only when prices are used. Otherwise the row is hidden
        // and editTextKM stays null, so in onShowClicked the parse always fails and no EXTRA_KM is
        // added.
        if(getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {
            editTextKM = (EditText) findViewById(R.id.booking_parameters_editText_planned_distance);
            // Prefills the field with the distance that onShowClicked last cached.
            editTextKM.setText("" + CacheAdapter.getLastUsedKM(this));
        }
        else {
            findViewById(R.id.booking_parameters_km).setVisibility(View.GONE);
        }

        // When the extra is absent, the customer row is shown. When the row is hidden, the
        // customer that is already selected is kept and handed back unchanged by onShowClicked.
        if(getIntent().getBooleanExtra(EXTRA_SHOW_CUSTOMER_SELECTION, true)) {
            initCustomer();
        } else {
            findViewById(R.id.booking_parameters_customer).setVisibility(View.GONE);
            selectedCustomer = getSelectedCustomer();
        }
    }

    /**
     * Seeds selectedCustomer from the current selection, then lets the selection mode decide
     * whether the row is hidden, replaced by the profile's first customer, or made tappable.
     */
    private void initCustomer() {
        selectedCustomer = getSelectedCustomer();
        final TextView tv_customer = (TextView)findViewById(R.id.booking_parameters_textView_customer_value);
        CustomerSelectionMode selectionMode = getCustomerSelectionMode();
        switch (selectionMode) {
        // Without a selection activity, hide the customer row; the map's spinner keeps its choice
            case spinner:
                findViewById(R.id.booking_parameters_customer).setVisibility(View.GONE);
                break;
            // get(0) needs the profile to hold at least one customer.
            case gone:
                findViewById(R.id.booking_parameters_customer).setVisibility(View.GONE);

                // Get first customer
                selectedCustomer = getProfile().getCustomers().get(0);
                break;
            case activity:
                // Shows the current customer's name and opens the selection activity on tap;
                // onCustomerSelected then updates both the field and this label.
                tv_customer.setText(getSelectedCustomer().getName());
                tv_customer.setVisibility(View.VISIBLE);
                findViewById(R.id.booking_parameters_customer).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        showCustomerSelectionActivity(true);
                    }
                });
                break;
        }
    }

    @Override
    public void onCustomerSelected(Customer customer) {
        setLastUIAction("onCustomerSelected");
        selectedCustomer = customer;
        final TextView tv_customer = (TextView)findViewById(R.id.booking_parameters_textView_customer_value);
        tv_customer.setText(customer.getName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected void onBaseInitialized() {
        showDateTimeStart();
        showDateTimeEnd();
    }

    /**
     * Replaces only the hour and minute of the end and keeps its date. The selectable times are
     * limited to the grid that Tools builds from the provider's minutes per unit.
     */
    public void onEndTimeClicked(View view) {
        setLastUIAction("onEndTimeClicked");
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
                dateTimeEnd = dateTimeEnd.withTime(hourOfDay, minuteOfHour, 0, 0);
                // Start is corrected before end is shown. With a default length of 2 and start at
                // 10:00, choosing an end of 09:00 moves start to 07:00.
                correctStartDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getHourOfDay(), dateTimeEnd.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(this));
        int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
        Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
        tpd.setSelectableTimes(timepoints);
        tpd.setThemeDark(isDarkTheme());
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Keeps end after start once start has changed. With a default length of 3, start at 14:00 and
     * end at 12:00, end becomes 17:00. End is redisplayed in every case, changed or not.
     */
    private void correctEndDateIfNeeded() {
        if(!dateTimeStart.isBefore(dateTimeEnd)) {
            dateTimeEnd = dateTimeStart.plusHours(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLength());
        }
        showDateTimeEnd();
    }

    /**
     * Counterpart used after an end change. Equal times also count as out of order, so start and
     * end both at 10:00 move start back by the default length.
     */
    private void correctStartDateIfNeeded() {
        if(!dateTimeEnd.isAfter(dateTimeStart)) {
            dateTimeStart = dateTimeEnd.minusHours(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLength());
        }
        showDateTimeStart();
    }

    /**
     * withDate changes only the year, month and day, so the end's time of day survives a date
     * change.
     */
    public void onEndDateClicked(View view) {
        setLastUIAction("onEndDateClicked");
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                // The picker counts months from 0 and Joda from 1. March is passed as 2 and
                // comes back as 2 + 1 = 3.
                dateTimeEnd = dateTimeEnd.withDate(year, month + 1, dayOfMonth);
                correctStartDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getYear(),dateTimeEnd.getMonthOfYear() - 1, dateTimeEnd.getDayOfMonth());
        dpd.setThemeDark(isDarkTheme());
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * The date is formatted by formatDateOnly. The time uses the device's locale time format,
     * which follows its 12- or 24-hour setting.
     */
    private void showDateTimeEnd() {
        editTextEndDate.setText(formatDateOnly(dateTimeEnd));
        editTextEndTime.setText(android.text.format.DateFormat.getTimeFormat(this).format(dateTimeEnd.toDate()));
    }

    private void showDateTimeStart() {
        editTextStartDate.setText(formatDateOnly(dateTimeStart));
        editTextStartTime.setText(android.text.format.DateFormat.getTimeFormat(this).format(dateTimeStart.toDate()));
    }

    /**
     * Start counterpart of onEndTimeClicked: after the new time is set, end is corrected instead
     * of start.
     */
    public void onStartTimeClicked(View view) {
        setLastUIAction("onStartTimeClicked");
        TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minuteOfHour, int second) {
                dateTimeStart = dateTimeStart.withTime(hourOfDay, minuteOfHour, 0, 0);
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getHourOfDay(), dateTimeStart.getMinuteOfHour(), android.text.format.DateFormat.is24HourFormat(this));
        int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
        Timepoint[] timepoints = Tools.createTimepointArray(minutesPerUnit);
        tpd.setSelectableTimes(timepoints);
        tpd.setThemeDark(isDarkTheme());
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Start counterpart of onEndDateClicked, using the same 0-based month shift in both
     * directions.
     */
    public void onStartDateClicked(View view) {
        setLastUIAction("onStartDateClicked");
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                dateTimeStart = dateTimeStart.withDate(year, month + 1, dayOfMonth);
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getYear(),dateTimeStart.getMonthOfYear() - 1, dateTimeStart.getDayOfMonth());
        dpd.setThemeDark(isDarkTheme());
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Pushes the customer to the shared selection, then puts start, end and, if it parses, the
     * distance into the launching intent.
     */
    public void onShowClicked(View view) {
        setLastUIAction("onShowClicked");
        setSelectedCustomer(selectedCustomer);

        Intent i = getIntent();
        i.putExtra(EXTRA_DATE_START, dateTimeStart.toDate());
        i.putExtra(EXTRA_DATE_END, dateTimeEnd.toDate());
        try {
            // A blank, non-numeric or hidden distance field throws here. The empty catch then
            // skips both the extra and the cache update.
            int km = Integer.parseInt(editTextKM.getText().toString());
            i.putExtra(EXTRA_KM, km);
            CacheAdapter.setLastUsedKM(this, km);
        } catch(Exception e) {}

        // Because the launching intent is reused, its other incoming extras go back to the caller
        // with the result.
        setResult(RESULT_OK, i);
        finish();
        useSlideDownTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    /**
     * Rounds the current time onto the provider's unit grid with MapFragment.roundToQUnit, then
     * moves end if the new start is no longer before it.
     */
    public void onNowClicked(View view) {
        dateTimeStart = MapFragment.roundToQUnit(DateTime.now(), getProviderConfiguration().getReservationParameter().getMinutesPerUnit());
        correctEndDateIfNeeded();
        showDateTimeStart();
    }
}
