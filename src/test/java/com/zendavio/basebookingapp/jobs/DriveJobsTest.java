/*
 * Robolectric tests that log in as a user with a running trip, land on the drive screen and check
 * it. They cover the shown end or start time, the trip's zone, the station marker's directions,
 * the reservation info, a reload after the trip was closed elsewhere, and extending the trip. Each
 * test calls drive first, which stores the activity in the drive field and waits until the time
 * view is filled, so fragment and time only work after it. Times are compared by formatting the
 * server's value with the device's own time format, and server state is read back with onServer.
 */
package com.zendavio.basebookingapp.jobs;

import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.fragments.DriveFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 28 and 29: following a running trip on the drive screen and extending it. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest extends TripScreens {

    /**
     * Set by drive and read by every helper below, so each test must call drive before using them.
     */
    private DriveActivity drive;

    private void drive(String shortcut, String user) {
        // next waits for the DriveActivity that the landing screen starts. Waiting for a non-empty
        // time keeps the assertions from running before the trip data has arrived.
        drive = next(logInAs(shortcut, user), DriveActivity.class);
        waitUntil("the time", () -> !time().isEmpty());
    }

    private DriveFragment fragment() {
        // Looks the map fragment up by its container id on the activity's fragment manager, so it
        // gives null until the activity has added it.
        return (DriveFragment) drive.getFragmentManager().findFragmentById(R.id.drive_main);
    }

    private String time() {
        // Narrow and non-breaking spaces, which some locales put before the AM/PM mark, become
        // plain spaces so this text compares with clock.
        return ((TextView) drive.findViewById(R.id.drive_textView_time)).getText().toString().replaceAll("[\u00a0\u202f]", " ");
    }

    /** The clock time of a server date as the device shows it. */
    private String clock(String date) throws Exception {
        // Parses a server timestamp without zone in the pattern shown and formats only its time
        // part with the device's 12- or 24-hour setting. It normalises spaces as time does, so the
        // two can be compared with contains.
        return DateFormat.getTimeFormat(drive).format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date)).replaceAll("[\u00a0\u202f]", " ");
    }

    // ---------------------------------------------------------------- job 28

    @Test
    public void theDriveShowsWhenTheTripEndsAndTheZone() throws Exception {
        drive("demo", "emil");
        // A trip with a fixed end shows the label Ends on its own line above the time.
        assertTrue(texts(drive).contains("Ends\n"));
        // The shown time is the assertion message, so a failure prints what the screen showed.
        assertTrue(time(), time().contains(clock(onServer(5005).get("until").getAsString())));
        // The zone polygon appears only after the map's data has come back, hence the wait.
        waitUntil("the zone", () -> fragment().getActiveGeoFence() != null);
        assertTrue(fragment().getActiveGeoFence().getPoints().contains(new LatLng(52.5120, 13.3900)));
    }

    @Test
    public void theStationMarkerGivesDrivingDirections() throws Exception {
        drive("demo", "emil");
        // The wait repeats the click until the fragment's handler returns true, that is until the
        // station marker has been drawn and the click is handled.
        waitUntil("the station's marker", () -> fragment().onMarkerClick(stationMarker()));
        click(drive, R.id.map_info_window_fab);
        Intent directions = shadowOf(drive).getNextStartedActivity();
        // Each expected coordinate goes through float and back to double, so the string carries
        // the float rounding of the position. mode=d asks the navigation app for driving
        // directions.
        assertEquals("google.navigation:q=" + (double) 52.52f + "," + (double) 13.405f + "&mode=d", directions.getDataString());
    }

    /** The map is a stand-in that draws nothing: a tap on a marker goes to the listener the app registered. */
    private Marker stationMarker() {
        // The map's private markers collection is copied into a new list before the loop, so later
        // changes to the collection cannot disturb the iteration.
        for (Marker marker : new ArrayList<Marker>(field(fragment().getGoogleMap(), "markers"))) {
            // Matches the station by latitude alone, within 1e-4 degrees, about 11 metres. The
            // method gives null while the marker is not drawn yet, and the waiting caller retries.
            if (Math.abs(marker.getPosition().latitude - 52.52) < 1e-4) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void theInfoShowsTheDetailsWithoutButtons() {
        drive("demo", "emil");
        click(drive, R.id.drive_imageView_reservation_info);
        // The info icon starts the reservation details screen for the running trip.
        ReservationDetailActivity detail = next(drive, ReservationDetailActivity.class);
        waitUntil("the details", () -> texts(detail).contains("Smart fortwo (B-DM 301)"));
        assertTrue(texts(detail).contains("Status\nIn use"));
        assertFalse(texts(detail).contains("Navigate"));
        // isShown also checks every ancestor, so the button layout counts as hidden when it or any
        // parent is not visible.
        assertFalse(detail.findViewById(R.id.reservation_detail_layout_buttons).isShown());
    }

    @Test
    public void aTripEndedAtTheCarShowsItsDetailsOnReload() throws Exception {
        drive("demo", "emil");
        // Closes reservation 5005 through the server as another device would. The 204 code means
        // the server accepted the request and returned no body.
        assertEquals(204, elsewhere("emil", "POST", "VirtualCardSwipes", "{\"reservationId\":5005,\"action\":\"OnlyClose\"}").getResponseCode());
        // Reloading after the trip has ended hands over to the details screen and finishes the
        // drive screen.
        click(drive, R.id.map_imageView_reload);
        ReservationDetailActivity detail = next(drive, ReservationDetailActivity.class);
        assertTrue(drive.isFinishing());
        waitUntil("the details", () -> texts(detail).contains("Smart fortwo (B-DM 301)"));
    }

    @Test
    public void aFreeFloatingTripCountsFromItsStartAndHasNoExtension() throws Exception {
        // On the city provider this user's trip is shown from its start time, and the extend icon
        // stays hidden.
        drive("city", "gina");
        assertTrue(texts(drive).contains("Starts\n"));
        assertTrue(time(), time().contains(clock(onServer(5008).get("from").getAsString())));
        assertFalse(drive.findViewById(R.id.drive_imageView_extend).isShown());
    }

    // ---------------------------------------------------------------- job 29

    @Test
    public void extendingAddsTheChosenTime() throws Exception {
        drive("demo", "emil");
        // Read before extending, so the expected new end can be computed from the old one.
        String until = onServer(5005).get("until").getAsString();
        click(drive, R.id.drive_layout_extend);
        // dialog() is the choice dialog that the extend layout opened.
        clickText(dialog(), "+ 30 minutes");
        waitUntil("the message", () -> texts(drive).contains("Reservation extended."));
        // LocalDateTime.toString leaves out zero seconds, so an end of 10:00 plus 30 minutes
        // prints T10:30, and :00 is appended to match the server's form with seconds.
        assertEquals(java.time.LocalDateTime.parse(until).plusMinutes(30).toString() + ":00", onServer(5005).get("until").getAsString());
        waitUntil("the new end", () -> {
            // The condition lambda cannot throw the checked exception from clock, so the exception
            // is rethrown as an AssertionError and fails the test.
            try {
                return time().contains(clock(onServer(5005).get("until").getAsString()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anExtensionIntoAnotherBookingIsRefused() throws Exception {
        // Before the drive screen loads, a second booking is placed from two to three hours from
        // now. 3600000 ms is one hour.
        long now = System.currentTimeMillis();
        bookElsewhere("emil", 51, 301, now + 2 * 3600000, now + 3 * 3600000);
        drive("demo", "emil");
        String until = onServer(5005).get("until").getAsString();
        click(drive, R.id.drive_layout_extend);
        clickText(dialog(), "+ 2 hours");
        waitUntil("the message", () -> texts(drive).contains("The reservation could not be extended."));
        // After the refusal, the end stored on the server is exactly the one read before.
        assertEquals(until, onServer(5005).get("until").getAsString());
    }
}
