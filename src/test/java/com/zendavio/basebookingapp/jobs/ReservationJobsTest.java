/*
 * Drives the reservation screens under Robolectric against the test booking server held in server.
 * Each test logs in, opens the reservation list, picks a row by its visible text and steps on into
 * details, edit or cancel screens. It then checks both the texts on screen and the state stored on
 * the server, read through onServer. Changes made elsewhere are sent straight to the server as the
 * same user, so the app learns of them only by reloading or polling. The fields main and detail
 * are filled by the private helpers, so a test must call those helpers before it reads them.
 */
package com.zendavio.basebookingapp.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.EditReservationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.server.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 to 23: my reservations, their details, editing, cancelling and directions. */
@RunWith(RobolectricTestRunner.class)
public class ReservationJobsTest extends TripScreens {

    /**
     * Set by myReservations and read by details, cancelTheSprinter and the waits in the tests.
     * Tests that log in on their own keep a local activity instead and leave this field null.
     */
    private MainActivity main;
    /**
     * Set only by cancelTheSprinter, so the cancel-with-comment tests can return from the cancel
     * screen to the details screen that opened it.
     */
    private ReservationDetailActivity detail;

    /**
     * Logs in under the demo shortcut and opens the list; storing the activity in main is a side
     * effect that details() relies on.
     */
    private MainActivity myReservations(String user) {
        main = logInAs("demo", user);
        openMyReservations(main);
        return main;
    }

    /**
     * Works only after myReservations, because it clicks the row inside main's list view; the next
     * activity started from main must be the details screen.
     */
    private ReservationDetailActivity details(String row) {
        clickRow(main, R.id.my_reservations_listView, row);
        return next(main, ReservationDetailActivity.class);
    }

    // ---------------------------------------------------------------- job 19

    @Test
    public void myReservationsListTheUsersReservationsAndOpenOne() {
        myReservations("anna");
        // The list fills asynchronously, so the test waits for an entry to appear before it reads
        // all the texts once.
        waitUntil("the list", () -> texts(main).contains("Fiat 500 (B-DM 201)"));
        String list = texts(main);
        // The texts of one row are joined by newlines, so vehicle, station and city must appear
        // next to each other in this order.
        assertTrue(list, list.contains("VW up! (B-DM 101)\nCentral Station\nBerlin"));
        assertTrue(list, list.contains("Upcoming") && list.contains("23.5 km | €10.00\nEnded"));
        // This local variable hides the detail field, which stays null in this test.
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        assertTrue(texts(detail).contains("Reservation 5002"));
    }

    @Test
    public void theCustomerChoiceListsOneCustomerOrAll() {
        myReservations("ben");
        waitUntil("Ben Keller's reservation", () -> texts(main).contains("Opel Corsa (B-DM 102)"));
        assertFalse(texts(main).contains("Mercedes Sprinter"));
        ((Spinner) main.findViewById(R.id.my_reservations_spinner_customer)).setSelection(0);
        // Position 0 of the customer spinner lists all customers, which brings in the company
        // reservation that was hidden while only the user's own customer was chosen.
        waitUntil("the reservations of all customers", () -> texts(main).contains("Mercedes Sprinter (B-DM 401)"));
        assertTrue(texts(main).contains("Keller Logistik GmbH\nMercedes Sprinter (B-DM 401)"));
        assertTrue(texts(main).contains("Ben Keller\nOpel Corsa (B-DM 102)"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Reading the time once puts all bookings at the same time of day on consecutive days; day
        // 2, for example, runs from now + 172800000 ms to one hour later.
        long now = System.currentTimeMillis();
        // Books fifteen extra reservations, days 2 to 16, so the list holds more than one load.
        for (int day = 2; day <= 16; day++) {
            bookElsewhere("anna", 11, 201, now + day * 86400000L, now + day * 86400000L + 3600000);
        }
        myReservations("anna");
        waitUntil("the first page", () -> texts(main).contains("Fiat 500 (B-DM 201)"));
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.my_reservations_listView);
        // The first load holds 15 items.
        assertEquals(15, list.getAdapter().getCount());
        // Selecting index 14, the last loaded item, scrolls to the end and makes the list load
        // more; the count then grows from 15 to 17, and index 16 holds reservation 5001.
        list.setSelection(14);
        waitUntil("the next page", () -> list.getAdapter().getCount() == 17);
        assertEquals(5001, ((Reservation) list.getAdapter().getItem(16)).getId().intValue());
    }

    @Test
    public void pullToRefreshDropsAReservationCancelledElsewhere() throws Exception {
        myReservations("anna");
        waitUntil("the list", () -> texts(main).contains("VW up! (B-DM 101)"));
        // 204 is the server's success answer for the delete; the app itself is not told of the
        // cancellation.
        assertEquals(204, elsewhere("anna", "DELETE", "Reservations/5002", null).getResponseCode());
        // Only the refresh makes the app reload, so the cancelled row can disappear.
        pullToRefresh(main, R.id.my_reservations_swipeContainer);
        waitUntil("the list without it", () -> !texts(main).contains("VW up!"));
        assertTrue(texts(main).contains("Fiat 500 (B-DM 201)"));
    }

    @Test
    public void theListFollowsChangesMadeElsewhere() throws Exception {
        myReservations("anna");
        waitUntil("the list", () -> texts(main).contains("VW up! (B-DM 101)"));
        assertEquals(204, elsewhere("anna", "DELETE", "Reservations/5002", null).getResponseCode());
        // the list asks for changes every 20 s of the device's time
        Thread.sleep(12000);
        // After the 12 s sleep the wait keeps polling until the list's own periodic reload drops
        // the row.
        waitUntil("the list without it", () -> !texts(main).contains("VW up!"));
        // the next question goes out as the user leaves the list, and its answer comes later
        Thread.sleep(21000);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(MainActivity.NEW_RESERVATION_ID, 0);
        // Keeps the test running three more seconds of wall time, so the late answer to the
        // question sent on leaving the list arrives while the test is still alive.
        long answered = System.currentTimeMillis() + 3000;
        waitUntil("the answer", () -> System.currentTimeMillis() > answered);
    }

    // ---------------------------------------------------------------- job 20

    @Test
    public void detailsShowTheReservationWithItsRemarksAndButtons() {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        String shown = texts(detail);
        // Labels and values are joined by newlines, so "TAN\n0838" checks that the label is
        // directly followed by its value.
        assertTrue(shown, shown.contains("Central Station\nBerlin") && shown.contains("Trip to the lake") && shown.contains("TAN\n0838"));
        // a list field with neither a value nor a default shows empty
        assertTrue(shown, shown.contains("Child seat\n\n"));
        // an upcoming reservation: start (greyed until it can be opened), edit, and the rest under "more"
        assertTrue(shown, shown.contains("Start trip\nEdit\nMore"));
        // The start button stays visible but is greyed, so its text colour is compared with the
        // disabled colour resource.
        assertEquals(detail.getResources().getColor(R.color.borderless_button_text_disabled),
                ((TextView) detail.findViewById(R.id.reservation_detail_button_start)).getCurrentTextColor());
        // Tapping the location block expands it to show the location's longer description.
        click(detail, R.id.reservation_detail_layout_location);
        assertTrue(texts(detail).contains("Parking deck level 2, bays 14 to 17"));
    }

    @Test
    public void aStartedReservationOffersStartAndNavigateOnly() {
        // Logging in as this user opens the details of the started reservation straight away, with
        // no list in between.
        MainActivity main = logInAs("demo", "ben");
        ReservationDetailActivity detail = next(main, ReservationDetailActivity.class);
        assertTrue(texts(detail), texts(detail).contains("Start trip\nNavigate\nReservation 5003"));
        // A text colour other than the disabled one shows that the start button can be used.
        assertNotEquals(detail.getResources().getColor(R.color.borderless_button_text_disabled),
                ((TextView) detail.findViewById(R.id.reservation_detail_button_start)).getCurrentTextColor());
    }

    @Test
    public void detailsCloseWhenTheReservationIsCancelledElsewhere() throws Exception {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        assertEquals(204, elsewhere("anna", "DELETE", "Reservations/5002", null).getResponseCode());
        // Advances the main looper by 30 s so the details screen's periodic check runs and finds
        // the reservation gone.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        returnTo(main, detail);
        waitUntil("the message", () -> texts(main).contains("Reservation cancelled."));
        assertFalse(texts(main).contains("VW up!"));
    }

    // ---------------------------------------------------------------- job 21

    private EditReservationActivity edit(ReservationDetailActivity detail) {
        // Opens the edit screen from the details screen; the "Remark" label appears only once the
        // fields have loaded, so callers get a filled form.
        click(detail, R.id.reservation_detail_button_edit);
        EditReservationActivity edit = next(detail, EditReservationActivity.class);
        waitUntil("the fields", () -> texts(edit).contains("Remark"));
        return edit;
    }

    /** Picks the day after the shown one in the date picker that the field opens. */
    private static void pickNextDay(EditReservationActivity edit, int field) {
        // The click opens the date picker, and idling the main looper lets its fragment be added
        // before it is looked up by tag.
        click(edit, field);
        shadowOf(getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("Datepickerdialog");
        Calendar day = Calendar.getInstance();
        day.set(picker.getSelectedDay().getYear(), picker.getSelectedDay().getMonth(), picker.getSelectedDay().getDay());
        // Calendar carries the day over month and year ends, so the last day of a month becomes
        // the first day of the next.
        day.add(Calendar.DAY_OF_MONTH, 1);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        clickText(picker.getDialog(), "OK");
    }

    @Test
    public void editMovesTheReservationToTheNextDay() {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        // Reads the start before editing so it can be compared with the stored value afterwards.
        String from = onServer(5002).get("from").getAsString();
        EditReservationActivity edit = edit(detail);
        pickNextDay(edit, R.id.edit_reservation_editTextStartDate);
        clickText(edit, "Save changes");
        returnTo(detail, edit);
        waitUntil("the message", () -> texts(detail).contains("Reservation changed."));
        JsonObject changed = onServer(5002);
        // LocalDateTime prints a time with zero seconds without them, for example "T10:30", while
        // the server returns "T10:30:00", hence the appended ":00".
        assertEquals(java.time.LocalDateTime.parse(from).plusDays(1).toString() + ":00", changed.get("from").getAsString());
        // the end moved with the start, which had passed it: start plus the standard length
        assertEquals(java.time.LocalDateTime.parse(from).plusDays(1).plusHours(2).toString() + ":00", changed.get("until").getAsString());
    }

    @Test
    public void anEditThatCollidesIsNotPossible() throws Exception {
        long now = System.currentTimeMillis();
        // Another user books from 6 to 7 hours ahead; moving this reservation's end a day later
        // must make the server refuse the change.
        bookElsewhere("emil", 51, 101, now + 6 * 3600000, now + 7 * 3600000);
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        EditReservationActivity edit = edit(detail);
        pickNextDay(edit, R.id.edit_reservation_editTextEndDate);
        clickText(edit, "Save changes");
        waitUntil("the message", () -> texts(edit).contains("This change is not possible."));
        // Checks that the latest dialog, the progress dialog, has closed after the refusal, while
        // the edit screen stays open.
        assertFalse("the progress dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void rideSharingWithoutADestinationIsRefused() {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        EditReservationActivity edit = edit(detail);
        // Turns ride sharing on without a destination, so the form refuses to save and the server
        // value stays false.
        clickText(edit, "Others may ride along");
        clickText(edit, "Save changes");
        waitUntil("the message", () -> texts(edit).contains("- Please enter a destination"));
        assertFalse("the progress dialog is gone", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(onServer(5002).get("availableForRideSharing").getAsBoolean());
    }

    @Test
    public void editKeepsTheReservationsDriver() throws Exception {
        long now = System.currentTimeMillis();
        // Books one hour starting a day ahead, since 90000000 − 86400000 = 3600000 ms.
        bookElsewhere("ben", 21, 201, now + 86400000L, now + 90000000L);
        // booked for Lea rather than for Ben, the customer's main driver
        Object booked = ((Map<?, ?>) field(server, "reservations")).get(5009);
        // Uses reflection on the server's private reservation record to change its driver to D22
        // directly.
        Field driver = booked.getClass().getDeclaredField("driverId");
        driver.setAccessible(true);
        driver.set(booked, "D22");
        myReservations("ben");
        ReservationDetailActivity detail = details("Fiat 500 (B-DM 201)");
        EditReservationActivity edit = edit(detail);
        clickText(edit, "Save changes");
        returnTo(detail, edit);
        // Saving without touching the driver must keep D22 rather than switching to another
        // driver.
        assertEquals("D22", onServer(5009).getAsJsonObject("driver").get("id").getAsString());
    }

    @Test
    public void driversThatCannotBeLoadedAreReported() throws Exception {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        // Stopping the server before the edit screen opens makes loading the drivers fail with the
        // no-connection message.
        server.stop();
        click(detail, R.id.reservation_detail_button_edit);
        EditReservationActivity edit = next(detail, EditReservationActivity.class);
        waitUntil("the error", () -> texts(edit).contains("No internet connection."));
        // Restarts the server on port 18080 and reassigns the field; within two seconds of the
        // save tap, the edit screen must still be open.
        server = BookingServer.start(18080);
        clickText(edit, "Save changes");
        long end = System.currentTimeMillis() + 2000;
        waitUntil("two seconds", () -> System.currentTimeMillis() > end);
        assertFalse(edit.isFinishing());
    }

    // ---------------------------------------------------------------- job 22

    @Test
    public void cancellingRemovesTheReservation() {
        myReservations("anna");
        ReservationDetailActivity detail = details("VW up! (B-DM 101)");
        click(detail, R.id.reservation_detail_button_more);
        // The cancel entry sits in the dialog that the "more" button opens.
        clickText(dialog(), "Cancel reservation");
        DeleteReservationActivity delete = next(detail, DeleteReservationActivity.class);
        clickText(delete, "Cancel reservation");
        returnTo(detail, delete);
        // The details screen finishes as soon as the cancel screen returns.
        assertTrue("the details close with the cancellation", detail.isFinishing());
        returnTo(main, detail);
        waitUntil("the message", () -> texts(main).contains("Reservation cancelled."));
        assertFalse(texts(main).contains("VW up!"));
        assertEquals("Cancelled", onServer(5002).get("state").getAsString());
    }

    /** Ben asks to cancel the company's reservation that starts soon; the cancel screen asks for a comment. */
    private DeleteReservationActivity cancelTheSprinter() {
        myReservations("ben");
        ((Spinner) main.findViewById(R.id.my_reservations_spinner_customer)).setSelection(0);
        detail = details("Mercedes Sprinter (B-DM 401)");
        click(detail, R.id.reservation_detail_button_more);
        clickText(dialog(), "Cancel reservation");
        DeleteReservationActivity delete = next(detail, DeleteReservationActivity.class);
        clickText(delete, "Cancel reservation");
        // The request for a comment comes as a dialog, so the helper returns only once that dialog
        // shows its label.
        waitUntil("the question", () -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog()).contains("Comment for the call center"));
        return delete;
    }

    @Test
    public void cancellingCloseToTheStartTakesACommentForTheCallCenter() {
        DeleteReservationActivity delete = cancelTheSprinter();
        assertFalse("the question comes without an error", texts(delete).contains("Please enter a comment for the call center."));
        Dialog question = dialog();
        // Confirming with an empty comment leaves the dialog open and shows a hint on the cancel
        // screen.
        clickText(question, "OK");
        waitUntil("the hint", () -> texts(delete).contains("Please enter a comment."));
        type(question, "Customer called, car broke down");
        clickText(question, "OK");
        returnTo(detail, delete);
        assertEquals("Customer called, car broke down", onServer(5004).get("callcenterComment").getAsString());
        assertEquals("Cancelled", onServer(5004).get("state").getAsString());
    }

    @Test
    public void aCancellationWithACommentThatFailsIsReported() throws Exception {
        DeleteReservationActivity delete = cancelTheSprinter();
        // Cancels the same reservation on the server first, so the app's own cancel fails and
        // reports the error while its screen stays open.
        assertEquals(204, elsewhere("ben", "DELETE", "Reservations/5004?callcenterComment=By%20phone", null).getResponseCode());
        type(dialog(), "Customer called, car broke down");
        clickText(dialog(), "OK");
        waitUntil("the error", () -> texts(delete).contains("The reservation could not be cancelled."));
        assertFalse(delete.isFinishing());
    }

    // ---------------------------------------------------------------- job 23

    @Test
    public void navigateGivesWalkingDirectionsToTheStation() {
        MainActivity main = logInAs("demo", "ben");
        ReservationDetailActivity detail = next(main, ReservationDetailActivity.class);
        clickText(detail, "Navigate");
        Intent directions = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The expected coordinates are floats widened to double, so the expected string carries
        // the same float rounding the app produces; "&mode=w" asks for walking directions.
        assertEquals("google.navigation:q=" + (double) 52.5251f + "," + (double) 13.3694f + "&mode=w", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }
}
