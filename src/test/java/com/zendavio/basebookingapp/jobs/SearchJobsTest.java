/*
 * Tests the map's search settings end to end. Each test opens the map through mapWith and then
 * changes one setting: the time span, the planned distance, the customer or the driver. It makes
 * the change either in the booking parameters screen or on the map's own spinners. It then checks
 * the map's labels, the info window of a tapped marker, the driver spinner or the last request the
 * server received. The static helpers at the end work the date and time pickers: each finds its
 * dialog by fragment tag, sets a value directly, presses the picker's OK button and waits for the
 * dialog to close.
 */
package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.Spinner;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.CustomerSelectionActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.cocosoftrestapi.entities.Driver;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.zendavio.basebookingapp.jobs.MapJobsTest.BMW;
import static com.zendavio.basebookingapp.jobs.MapJobsTest.CENTRAL_STATION;
import static com.zendavio.basebookingapp.jobs.MapJobsTest.MARKET_SQUARE;
import static com.zendavio.basebookingapp.jobs.MapJobsTest.TOWN_HALL;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9 and 10: what the map searches for (time span and km, customer, driver). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest extends MapScreens {

    @Test
    public void timeSpanAndPlannedKmReloadTheMap() {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        // Tapping the times block opens the booking parameters screen.
        click(main, R.id.map_layout_times);
        BookingParametersActivity times = next(main, BookingParametersActivity.class);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        // Setting the end date before the start keeps the start before the end at every step; a
        // start after the end would push the end back, as the next test shows.
        pickDate(times, R.id.booking_parameters_editTextEndDate, tomorrow);
        pickTime(times, R.id.booking_parameters_editTextEndTime, 12);
        pickTime(times, R.id.booking_parameters_editTextStartTime, 10);
        pickDate(times, R.id.booking_parameters_editTextStartDate, tomorrow);
        // Plans 80 km, which enters into the price shown later.
        type(times, R.id.booking_parameters_editText_planned_distance, "80");
        clickText(times, "Show");
        returnTo(main, times);
        // The labels show relative days, so tomorrow's times read as "Tomorrow" plus the hour.
        assertEquals("Tomorrow 10:00 AM", text(main, R.id.map_textView_start));
        assertEquals("Tomorrow 12:00 PM", text(main, R.id.map_textView_end));
        tapMarker(main, MARKET_SQUARE);
        assertEquals("2 h and 80 km of a small car", "€17.50", text(main, R.id.map_info_window_textView_price));
        tapMarker(main, BMW);
        // The town hall marker now shows the vehicle that is free during tomorrow's span.
        tapMarker(main, TOWN_HALL);
        assertEquals("free tomorrow", "Mercedes Sprinter (B-DM 401)", text(main, R.id.map_info_window_textView_title));
    }

    @Test
    public void aStartAfterTheEndPushesTheEndBack() {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        click(main, R.id.map_layout_times);
        BookingParametersActivity times = next(main, BookingParametersActivity.class);
        // Moves only the start date, three days ahead and past the default end; the result intent
        // is read directly instead of returning to the map.
        pickDate(times, R.id.booking_parameters_editTextStartDate, LocalDate.now().plusDays(3));
        clickText(times, "Show");
        Intent result = shadowOf(times).getResultIntent();
        Date start = (Date) result.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
        Date end = (Date) result.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
        // The end follows the start by the default length: 2 × 3600000 = 7200000 ms.
        assertEquals("the default length of 2 h", 2 * 3600000L, end.getTime() - start.getTime());
    }

    @Test
    public void customerFromTheSpinnerGetsTheMapAndItsDrivers() {
        MainActivity main = mapWith("demo", "ben", CENTRAL_STATION);
        // With the user's own customer selected, the driver spinner lists only that customer's
        // drivers.
        assertEquals(asList("Ben Keller", "Lea Keller"), drivers(main));
        ((Spinner) main.findViewById(R.id.map_spinner_customer)).setSelection(1);
        // Position 1 of the customer spinner selects the company, which reloads the driver list.
        waitUntil("the drivers of the company", () -> drivers(main).equals(asList("Ben Keller", "Dr. Tom Weber", "Sara Yilmaz")));
        // Waits for the map to finish reloading before it checks the selected customer.
        settle(main);
        assertEquals("Keller Logistik GmbH", main.getSelectedCustomer().getName());
    }

    @Test
    public void customerFromTheSpinnerStaysWhenTheTimesChange() {
        MainActivity main = mapWith("demo", "ben", CENTRAL_STATION);
        ((Spinner) main.findViewById(R.id.map_spinner_customer)).setSelection(1);
        waitUntil("the drivers of the company", () -> drivers(main).size() == 3);
        click(main, R.id.map_layout_times);
        BookingParametersActivity times = next(main, BookingParametersActivity.class);
        // When the map's spinner chooses the customer, the parameters screen hides its own
        // customer row.
        assertFalse("the spinner chooses the customer", shown(times, R.id.booking_parameters_customer));
        clickText(times, "Show");
        returnTo(main, times);
        settle(main);
        assertEquals(asList("Ben Keller", "Dr. Tom Weber", "Sara Yilmaz"), drivers(main));
    }

    @Test
    public void customerFromTheSelectionScreenBySearch() {
        MainActivity main = mapWith("demo", "carla", CENTRAL_STATION);
        // For this user the map shows no customer spinner, so the customer is picked through the
        // selection screen instead.
        assertFalse("six customers or more: no spinner", shown(main, R.id.map_layout_customer_selection));
        click(main, R.id.map_layout_times);
        BookingParametersActivity times = next(main, BookingParametersActivity.class);
        // The parameters screen starts with the user's own customer.
        assertEquals("Carla Neumann", text(times, R.id.booking_parameters_textView_customer_value));
        click(times, R.id.booking_parameters_customer);
        CustomerSelectionActivity selection = next(times, CustomerSelectionActivity.class);
        waitUntil("the customers", () -> texts(selection).contains("Neumann Immobilien"));
        assertFalse("deleted customers stay out", texts(selection).contains("old account"));
        // The query narrows the list, so a customer that does not match disappears from it.
        type(selection, R.id.customer_selection_editText_query, "archi");
        waitUntil("the search", () -> !texts(selection).contains("Neumann Immobilien"));
        clickRow(selection, R.id.customer_selection_listView, "Neumann Architekten");
        returnTo(times, selection);
        assertEquals("Neumann Architekten", text(times, R.id.booking_parameters_textView_customer_value));
        // Moves the start to tomorrow so the map's start label must begin with "Tomorrow".
        pickDate(times, R.id.booking_parameters_editTextStartDate, LocalDate.now().plusDays(1));
        clickText(times, "Show");
        returnTo(main, times);
        waitUntil("the drivers of the firm", () -> drivers(main).equals(asList("Carla Neumann", "Jan Fischer")));
        waitUntil("the new times", () -> text(main, R.id.map_textView_start).startsWith("Tomorrow"));
    }

    @Test
    public void driverChosenOnTheMapGoesIntoTheSearch() {
        MainActivity main = mapWith("demo", "ben", CENTRAL_STATION);
        assertTrue(shown(main, R.id.map_layout_driver_selection));
        ((Spinner) main.findViewById(R.id.map_spinner_driver)).setSelection(1);
        tapMarker(main, MARKET_SQUARE);
        click(main, R.id.map_info_window_fab);
        next(main, BookActivity.class);
        // Reads the newest request the server received, the one sent when the booking screen
        // opened.
        assertEquals("D22", server.requests().get(server.requests().size() - 1).get("driverId").getAsString());
    }

    /**
     * Returns the names of the driver spinner's items in spinner order; an empty spinner gives an
     * empty list.
     */
    private static List<String> drivers(MainActivity main) {
        Spinner spinner = main.findViewById(R.id.map_spinner_driver);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((Driver) spinner.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static DialogFragment picker(Activity activity, int field, String tag) {
        click(activity, field);
        // The fragment is added before its dialog is created, so the wait checks both before the
        // dialog is used.
        waitUntil("the picker", () -> activity.getFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    static void ok(Activity activity, DialogFragment picker, String tag) {
        // Clicks the library's own OK view inside the dialog, then waits until the fragment has
        // been removed.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        waitUntil("the picker closed", () -> activity.getFragmentManager().findFragmentByTag(tag) == null);
    }

    static void pickDate(Activity activity, int field, LocalDate date) {
        DatePickerDialog picker = (DatePickerDialog) picker(activity, field, "Datepickerdialog");
        // Joda-Time counts months from 1 while the picker counts from 0, so March, month 3, is
        // passed as 2.
        picker.onDayOfMonthSelected(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        ok(activity, picker, "Datepickerdialog");
    }

    static void pickTime(Activity activity, int field, int hour) {
        DialogFragment picker = picker(activity, field, "Timepickerdialog");
        // Finds the radial layout in the dialog's view tree and sets the hour with zero minutes,
        // for example 10 gives 10:00.
        first(picker.getDialog().getWindow().getDecorView(), RadialPickerLayout.class).setTime(new Timepoint(hour, 0));
        ok(activity, picker, "Timepickerdialog");
    }
}
