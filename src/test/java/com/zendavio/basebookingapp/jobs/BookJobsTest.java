/*
 * Drives the booking flow against the local booking server: each test logs a user into a
 * provider's map, taps an element's marker and its book button, then works the offer list, the
 * booking form, its confirmation dialogs and the reservation that the server records. The checks
 * read both the screens' texts and the server's recorded requests and reservations. Offers and
 * bookings are answered asynchronously, so every step that depends on an answer polls with
 * waitUntil before asserting. The local helpers find form rows by their label and wait for the
 * latest dialog that shows a given text.
 */
package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.LocationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.server.BookingServer;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static com.zendavio.basebookingapp.jobs.MapJobsTest.CENTRAL_STATION;
import static com.zendavio.basebookingapp.jobs.MapJobsTest.MARKET_SQUARE;
import static com.zendavio.basebookingapp.jobs.SearchJobsTest.pickDate;
import static com.zendavio.basebookingapp.jobs.SearchJobsTest.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 to 18: offers for an element, choosing one, booking it, booking and starting at once. */
@RunWith(RobolectricTestRunner.class)
public class BookJobsTest extends MapScreens {

    /**
     * Latitude and longitude of a free-floating item's marker on the "city" provider's map, used
     * like MARKET_SQUARE and CENTRAL_STATION as the place to tap.
     */
    static final double[] RENAULT_ZOE = {48.1390, 11.5660};

    @Test
    public void offerForAStationWithOneFreeItemOpensTheBookingScreen() {
        MainActivity main = mapWith("demo", "anna", MARKET_SQUARE);
        BookActivity book = bookingScreen(main, MARKET_SQUARE);
        assertEquals("Fiat 500 (B-DM 201)", text(book, R.id.book_textView_title));
        // The first request the server recorded carries the tapped station's location id, so the
        // offer was asked for that station and not another.
        assertEquals(2, server.requests().get(0).get("locationId").getAsInt());
    }

    @Test
    public void offersThatAreGoneOrFailTheirChecksAreExplained() throws Exception {
        MainActivity main = mapWith("demo", "anna", MARKET_SQUARE);
        long now = System.currentTimeMillis();
        // The start is rounded down to a quarter hour (900000 ms), for example 10:07 becomes
        // 10:00, and the end is three hours after now, so item 201 is taken for the whole default
        // period and the offer request finds nothing free.
        bookElsewhere("ben", 21, 201, now / 900000 * 900000, now + 3 * 3600000);
        tapMarker(main, MARKET_SQUARE);
        click(main, R.id.map_info_window_fab);
        waitUntil("no offer", () -> texts(main).contains("No matching Item found!"));
        click(main, R.id.map_layout_times);
        BookingParametersActivity times = next(main, BookingParametersActivity.class);
        // A start on the day before is not refused on the times screen; the server's check refuses
        // it when the next offer is asked for.
        pickDate(times, R.id.booking_parameters_editTextStartDate, LocalDate.now().minusDays(1));
        clickText(times, "Show");
        // The map keeps the changed times, so the next offer at Central Station is asked for with
        // yesterday's start.
        returnTo(main, times);
        tapMarker(main, CENTRAL_STATION);
        click(main, R.id.map_info_window_fab);
        waitUntil("the failed check", () -> texts(main).contains("The start is too early."));
    }

    @Test
    public void severalOffersAtAStationLetTheUserChoose() {
        LocationActivity location = offersAtCentralStation("anna");
        assertEquals("Central Station", text(location, R.id.location_textView_title));
        assertTrue(row(location, R.id.location_listView_offers, "VW up!\n") != null);
        assertTrue(row(location, R.id.location_listView_offers, "Cargo bike Bullitt\n") != null);
        clickRow(location, R.id.location_listView_offers, "Renault Kangoo");
        BookActivity book = next(location, BookActivity.class);
        assertEquals("Renault Kangoo (B-DM 103)", text(book, R.id.book_textView_title));
    }

    @Test
    public void bookingPlacesTheReservationWithItsFields() {
        MainActivity main = mapWith("demo", "anna", MARKET_SQUARE);
        BookActivity book = bookingScreen(main, MARKET_SQUARE);
        entry(book, "Remark").setText("Trip to the zoo");
        // The remark is set first, so this also shows that filling one field does not put text
        // into another.
        assertEquals("a text field without a default starts empty", "", entry(book, "Cost centre").getText().toString());
        entry(book, "Cost centre").setText("KST42");
        entry(book, "Passengers").setText("3");
        // The litres field is a float field, so its keyboard allows a decimal point.
        assertEquals("a number keyboard", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                entry(book, "Fuel card litres").getInputType());
        // "Work" is already ticked when the form opens, so ticking "Private" sends both purposes;
        // the next test unticks "Work" with the same kind of click.
        clickText(book, "Private");
        clickText(book, "Book");
        // Booking returns to the map screen, which then opens the new reservation's details.
        ReservationDetailActivity details = next(next(book, MainActivity.class), ReservationDetailActivity.class);
        waitUntil("the confirmation", () -> texts(details).contains("Reservation created."));
        // Both purpose boxes share the parent of the first box in the "Purpose" row, so children 0
        // and 1 are the two purposes.
        ViewGroup purposes = (ViewGroup) first(row(details, "Purpose"), CheckBox.class).getParent();
        assertTrue("both purposes read back", ((CheckBox) purposes.getChildAt(0)).isChecked() && ((CheckBox) purposes.getChildAt(1)).isChecked());
        JsonObject reservation = last(server.reservations());
        assertEquals(201, reservation.getAsJsonObject("item").get("id").getAsInt());
        assertEquals("Trip to the zoo", reservation.get("externalRemark").getAsString());
        JsonObject fields = reservation.getAsJsonObject("customFieldValues");
        // Custom field values are keyed by field id, and each value sits under a key for its type:
        // valueString, valueInt32 or valueFloat.
        assertEquals("KST42", fields.getAsJsonObject("1").get("valueString").getAsString());
        assertEquals(3, fields.getAsJsonObject("2").get("valueInt32").getAsInt());
        // Several ticked purposes are joined with ";" into one string value.
        assertEquals("work;private", fields.getAsJsonObject("3").get("valueString").getAsString());
        // The litres field was never touched, and an untouched field still sends a value of 0.
        assertEquals(0f, fields.getAsJsonObject("4").get("valueFloat").getAsFloat(), 0f);
    }

    @Test
    public void eachFieldRuleStopsTheBookingUntilMet() {
        MainActivity main = mapWith("demo", "anna", MARKET_SQUARE);
        BookActivity book = bookingScreen(main, MARKET_SQUARE);
        int reservations = server.reservations().size();
        // Every rule fails at once here: no destination, a hyphen in the cost centre, no
        // passengers and no purpose because "Work" is unticked. The empty litres field is not
        // among the reasons.
        clickText(book, "Others may ride along");
        entry(book, "Cost centre").setText("KST-42");
        entry(book, "Passengers").setText("");
        clickText(book, "Work");
        entry(book, "Fuel card litres").setText("");
        clickText(book, "Book");
        waitUntil("the reasons", () -> texts(book).contains("- Please enter a destination\n- Letters and digits only\n"
                + "- 1 to 9 passengers\n- Choose a purpose"));
        // Failed rules keep the booking on the device; the server gets no new reservation.
        assertEquals(reservations, server.reservations().size());
        entry(book, "Destination").setText("Lake");
        entry(book, "Cost centre").setText("KST42");
        // Ten passengers is just past the allowed 1 to 9, so once the other fields are fixed only
        // the range reason remains.
        entry(book, "Passengers").setText("10");
        clickText(book, "Work");
        clickText(book, "Book");
        waitUntil("the range", () -> texts(book).contains("- 1 to 9 passengers\n"));
        entry(book, "Passengers").setText("9");
        clickText(book, "Book");
        next(book, MainActivity.class);
        JsonObject reservation = last(server.reservations());
        assertEquals("Lake", reservation.get("destination").getAsString());
        // An empty float field leaves its id out of customFieldValues, unlike the untouched field
        // in the test before, which sent 0.
        assertFalse("an empty float field sends no value", reservation.getAsJsonObject("customFieldValues").has("4"));
    }

    @Test
    public void warningsNeedACommentForTheCallCenter() {
        LocationActivity location = offersAtCentralStation("ben");
        clickRow(location, R.id.location_listView_offers, "Renault Kangoo");
        BookActivity book = next(location, BookActivity.class);
        waitUntil("the fields", () -> texts(book).contains("Remark"));
        clickText(book, "Book");
        // Ben's offer for the Kangoo carries warnings, so "Book" first shows this dialog; its text
        // lists the warnings after a dash.
        AlertDialog dialog = alert("The call center has to confirm this reservation:\n-");
        // With the comment box still empty the positive button only shows a toast, and the dialog
        // stays open for the second click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a comment.", ShadowToast.getTextOfLatestToast());
        first(dialog.getWindow().getDecorView(), EditText.class).setText("Regular customer, approved by phone");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(book, MainActivity.class);
        JsonObject reservation = last(server.reservations());
        assertEquals(103, reservation.getAsJsonObject("item").get("id").getAsInt());
        assertEquals("Regular customer, approved by phone", reservation.get("callcenterComment").getAsString());
    }

    @Test
    public void changingDriverOrTimesOnTheBookingScreenAsksForTheOfferAgain() {
        MainActivity main = mapWith("demo", "ben", MARKET_SQUARE);
        BookActivity book = bookingScreen(main, MARKET_SQUARE);
        int requests = server.requests().size();
        // Index 1 is the customer's second driver; choosing a driver asks the server for the offer
        // again.
        first(row(book, "Driver"), Spinner.class).setSelection(1);
        // The request count must rise and the newest request must name driver D22, so an older
        // request for the first driver does not end the wait.
        waitUntil("a new offer for Lea", () -> server.requests().size() > requests
                && "D22".equals(last(server.requests()).get("driverId").getAsString()));
        click(book, R.id.book_layout_times);
        BookingParametersActivity times = next(book, BookingParametersActivity.class);
        pickDate(times, R.id.booking_parameters_editTextEndDate, LocalDate.now().plusDays(1));
        pickTime(times, R.id.booking_parameters_editTextEndTime, 12);
        clickText(times, "Show");
        returnTo(book, times);
        // The end picked as the next day at hour 12 is drawn relative to today as "Tomorrow 12:00
        // PM".
        waitUntil("the new end", () -> text(book, R.id.book_textView_end_value).equals("Tomorrow 12:00 PM"));
        clickText(book, "Book");
        next(book, MainActivity.class);
        JsonObject reservation = last(server.reservations());
        assertEquals("D22", reservation.getAsJsonObject("driver").get("id").getAsString());
    }

    @Test
    public void theBookingScreenOffersTheDriversOfTheCustomerChosenLast() {
        MainActivity main = mapWith("demo", "ben", MARKET_SQUARE);
        bookingScreen(main, MARKET_SQUARE);
        ((Spinner) main.findViewById(R.id.map_spinner_customer)).setSelection(1);
        BookActivity book = bookingScreen(main, MARKET_SQUARE);
        assertEquals("the company's three drivers", 3, first(row(book, "Driver"), Spinner.class).getCount());
    }

    @Test
    public void freeFloatingBookingAsksForConfirmation() {
        MainActivity main = mapWith("city", "dora", RENAULT_ZOE);
        BookActivity book = bookingScreen(main, RENAULT_ZOE);
        // For a free-floating item the button names the end of the booking instead of just "Book".
        assertTrue(text(book, R.id.book_button_book).startsWith("Book until "));
        click(book, R.id.book_button_book);
        alert("Book now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(book, MainActivity.class);
        assertEquals(1001, last(server.reservations()).getAsJsonObject("item").get("id").getAsInt());
    }

    @Test
    public void bookAndStartDirectlyOpensTheReservationToStart() {
        MainActivity main = mapWith("city", "dora", RENAULT_ZOE);
        BookActivity book = bookingScreen(main, RENAULT_ZOE);
        clickText(book, "Book and start now");
        // The negative button declines the confirmation.
        alert("Book and start now?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // field reads the screen's private progressDialog by reflection; declining has to close it
        // as well.
        assertFalse("the wait is over", ((Dialog) field(book, "progressDialog")).isShowing());
        Object declined = field(book, "offer");
        // A time tick makes the screen ask for a fresh offer; the declined one is kept so the wait
        // can tell the new object from it.
        book.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitUntil("the next minute's offer, drawn", () -> field(book, "offer") != declined && !((Dialog) field(book, "progressDialog")).isShowing());
        // The refresh after a declined confirmation must not open that confirmation again.
        assertFalse("a declined confirmation stays closed", ShadowDialog.getLatestDialog().isShowing());
        clickText(book, "Book and start now");
        alert("Book and start now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReservationDetailActivity details = next(next(book, MainActivity.class), ReservationDetailActivity.class);
        // The details screen gets startDirect set so that it starts the reservation once it opens.
        assertTrue(details.getIntent().getBooleanExtra("startDirect", false));
        assertEquals(1001, last(server.reservations()).getAsJsonObject("item").get("id").getAsInt());
    }

    @Test
    public void aBookingWhoseRefreshFailedIsNotTakenUpLater() throws Exception {
        MainActivity main = mapWith("city", "dora", RENAULT_ZOE);
        BookActivity book = bookingScreen(main, RENAULT_ZOE);
        // With the server stopped the booking's refresh of the offer fails with a connection
        // error.
        server.stop();
        click(book, R.id.book_button_book);
        waitUntil("the error", () -> texts(book).contains("No internet connection."));
        // The server is restarted on the same port and stored back in the inherited field, so
        // later requests and the remaining steps use the running instance.
        server = BookingServer.start(18080);
        Object failed = field(book, "offer");
        book.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitUntil("the next minute's offer", () -> field(book, "offer") != failed);
        // The refresh after a failed booking must not go on to ask "Book now?" for a booking the
        // user never confirmed again.
        assertFalse("no confirmation unasked", ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains("Book now?"));
    }

    @Test
    public void startDirectlyWithoutTheItemsLastPositionChecksAtItsLocation() {
        MainActivity main = mapWith("city", "dora", RENAULT_ZOE);
        BookActivity book = bookingScreen(main, RENAULT_ZOE);
        // The server's items are read by reflection, keyed by item id; removing the item's last
        // trip end leaves the start check with only the item's location.
        Map<Integer, JsonObject> items = field(server, "items");
        items.get(1001).remove("latestTripEndPosition");
        clickText(book, "Book and start now");
        alert("Book and start now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(book, MainActivity.class);
        assertEquals(1001, last(server.reservations()).getAsJsonObject("item").get("id").getAsInt());
    }

    @Test
    public void withoutTheDriversTheBookingScreenWaits() {
        MainActivity main = mapWith("demo", "anna", MARKET_SQUARE);
        // a customer whose profile lists no drivers: the booking screen asks the server for them
        JsonObject customer = CacheAdapter.getGson().toJsonTree(CacheAdapter.getSelectedCustomer(main)).getAsJsonObject();
        customer.remove("drivers");
        CacheAdapter.setSelectedCustomer(main, CacheAdapter.getGson().fromJson(customer, Customer.class));
        tapMarker(main, MARKET_SQUARE);
        click(main, R.id.map_info_window_fab);
        // A one-element array lets the lambda hand the found intent out, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes intents off the queue one at a time, so other started
        // screens are passed over until the booking screen's intent turns up.
        waitUntil("the booking screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(BookActivity.class.getName()));
        // The server is stopped before the booking screen is built, so its own request for the
        // drivers fails.
        server.stop();
        BookActivity book = show(BookActivity.class, started[0]);
        book.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        waitUntil("the error", () -> texts(book).contains("No internet connection."));
        // Without drivers the "Book" click must not complete a booking, so the screen stays open.
        clickText(book, "Book");
        assertFalse(book.isFinishing());
    }

    /** Taps the element and its book button; the one offer opens the booking screen. */
    private static BookActivity bookingScreen(MainActivity main, double[] place) {
        // The marker has to be tapped first, because the book button lives in the info window that
        // the tap opens.
        tapMarker(main, place);
        click(main, R.id.map_info_window_fab);
        BookActivity book = next(main, BookActivity.class);
        // "Remark" is one of the custom fields, so its label shows that the offer and the fields
        // have been drawn.
        waitUntil("the fields", () -> texts(book).contains("Remark"));
        return book;
    }

    /** The user's offers at Central Station, where several items are free. */
    private static LocationActivity offersAtCentralStation(String user) {
        // Central Station has several free items, so the book button opens the offer list instead
        // of the booking screen.
        MainActivity main = mapWith("demo", user, CENTRAL_STATION);
        tapMarker(main, CENTRAL_STATION);
        click(main, R.id.map_info_window_fab);
        return next(main, LocationActivity.class);
    }

    /** The dialog that shows the text, once it is up. */
    private static AlertDialog alert(String text) {
        // The latest dialog can be an older or a closed one, so it must be an AlertDialog, showing
        // and containing the text.
        waitUntil("a dialog with " + text, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && texts(ShadowDialog.getLatestDialog()).contains(text));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static JsonObject last(List<JsonObject> list) {
        // An empty list throws here, since get is called with index -1.
        return list.get(list.size() - 1);
    }

    /** The form row with the label, on the booking or the details screen. */
    private static View row(Activity activity, String label) {
        // The booking screen and the details screen keep their custom fields in different
        // containers, chosen by the activity's type.
        ViewGroup fields = activity.findViewById(activity instanceof BookActivity ? R.id.book_additional_fields : R.id.reservation_detail_additional_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Rows without a label view are passed over, and a label must match in full, not just
            // as a part.
            TextView labelView = fields.getChildAt(i).findViewById(R.id.custom_field_textViewLabel);
            if (labelView != null && labelView.getText().toString().equals(label)) {
                return fields.getChildAt(i);
            }
        }
        // Failing with the label names the missing field in the test report.
        throw new AssertionError("no field " + label);
    }

    private static EditText entry(Activity activity, String label) {
        // The input is the first EditText inside the labelled row.
        return first(row(activity, label), EditText.class);
    }
}
