/*
 * Robolectric tests, run by DeviceHttpRunner against the inherited server object, drive starting
 * and ending a usage through the app's screens: a reservation detail or drive screen hands over to
 * the question screen, then to the start/end screen, and from there to the drive or detail screen.
 * Each test logs in as a fixture user, grants location and sets a position where the distance
 * check matters, clicks through dialogs and screens, and then asserts on the texts shown and on
 * the swipes and answers the server recorded. The private helpers bundle recurring steps: rating
 * by key presses, sending answers and returning to the caller, answering the end question, and
 * granting the last permission request the way the system answers it.
 */
package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.QuestionActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.basebookingapp.fragments.DriveFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24 to 27 and 30: starting and ending a usage, the distance check, questions, unconfirmed swipes. */
@RunWith(DeviceHttpRunner.class)
public class UsageJobsTest extends TripScreens {

    /** Central Station, where ben's Opel Corsa stands. */
    private static final double STATION_LATITUDE = 52.5251, STATION_LONGITUDE = 13.3694;

    /** Ben logs in and lands on the details of his reservation that has begun. */
    private static ReservationDetailActivity bensReservation() {
        // Expects the login to lead straight to the detail screen, which holds only while that
        // user's reservation has begun.
        return next(logInAs("demo", "ben"), ReservationDetailActivity.class);
    }

    private static void rate(QuestionActivity questions, int stars) {
        RatingBar bar = (RatingBar) questions.findViewById(R.id.question_ratingBar_digit);
        for (int i = 0; i < stars; i++) {
            // Each right-key press moves the bar one key step up from its current value, so stars
            // are counted from what the bar already shows.
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    private static void sendAnswers(Activity caller, QuestionActivity questions) {
        clickText(questions, "Send answers");
        // Hands control back to the screen that opened the questions, so it can go on to the next
        // screen.
        returnTo(caller, questions);
    }

    /** After the end of the trip is confirmed: the question answered with yes, then the closing screen. */
    private static StartEndReservationActivity answerAndClose(DriveActivity drive) {
        // Used only after the end of the trip was confirmed in a dialog; the question screen must
        // be the next one the drive screen starts.
        QuestionActivity questions = next(drive, QuestionActivity.class);
        click(questions, R.id.question_button_yes);
        sendAnswers(drive, questions);
        return next(drive, StartEndReservationActivity.class);
    }

    /** The user allows what the screen asked for last, and the system hands the answer back. */
    private static void allow(Activity activity) {
        // Only the most recent request is answered, so each request must be allowed before the
        // screen issues the next.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent();
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions);
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // These extras and the requestPermissions prefix are what the framework sends back for a
        // permission request; dispatching them routes the answer into the activity's
        // onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
    }

    // ---------------------------------------------------------------- job 24

    @Test
    public void startingOpensTheCarAndShowsTheDrive() {
        grantLocation();
        ReservationDetailActivity detail = bensReservation();
        // Standing exactly at the vehicle's station keeps the distance check from asking.
        standAt(STATION_LATITUDE, STATION_LONGITUDE);
        clickText(detail, "Start trip");
        QuestionActivity questions = next(detail, QuestionActivity.class);
        // Asserting on the joined texts fixes the order of the first questions and their buttons.
        assertTrue(texts(questions), texts(questions).contains("Is the vehicle free of new damage?\nYes\nNo\nHow clean is the vehicle inside?"));
        click(questions, R.id.question_button_yes);
        rate(questions, 2);
        sendAnswers(detail, questions);
        StartEndReservationActivity opening = next(detail, StartEndReservationActivity.class);
        assertTrue(texts(opening).contains("Unlocking the vehicle…"));
        // The opening screen is expected to move on by itself to the drive screen once the vehicle
        // is unlocked.
        DriveActivity drive = next(opening, DriveActivity.class);
        waitUntil("the time left", () -> texts(drive).contains("Ends"));
        // The first recorded swipe must only open and mark the usage as in use; the two answers
        // come from the yes and the rating.
        assertEquals("OnlyOpen", server.swipes().get(0).get("action").getAsString());
        assertEquals("CurrentlyInUse", server.swipes().get(0).get("usageState").getAsString());
        assertEquals(2, server.answers().size());
    }

    @Test
    public void startingTooEarlyTellsWhenItBecomesPossible() {
        MainActivity main = logInAs("demo", "anna");
        openMyReservations(main);
        clickRow(main, R.id.my_reservations_listView, "VW up! (B-DM 101)");
        ReservationDetailActivity detail = next(main, ReservationDetailActivity.class);
        clickText(detail, "Start trip");
        waitUntil("the message", () -> texts(detail).contains("The trip can start "));
        // A start before the allowed time may only show a message: no screen of this app opens and
        // nothing reaches the server.
        assertNoScreenStarted(detail);
        assertTrue(server.swipes().isEmpty());
    }

    // ---------------------------------------------------------------- job 25

    @Test
    public void tooFarAwayAsksBeforeOpeningAndTheQuestionsCanStillStopIt() {
        grantLocation();
        ReservationDetailActivity detail = bensReservation();
        // 0.02 degrees of longitude at latitude 52.5 is about 0.02 × 111.3 km × cos 52.5° ≈ 1.36
        // km, shown rounded as 1.4 km, well beyond the 100 m limit.
        standAt(STATION_LATITUDE, STATION_LONGITUDE + 0.02);
        clickText(detail, "Start trip");
        assertTrue(texts(dialog()), texts(dialog()).contains("Too far away\nYou are 1.4 km away from the vehicle; it should open only within 100 m. Open it anyway?"));
        // Being too far offers only Yes or No, unlike the unknown-position case, which also offers
        // Settings.
        assertFalse(texts(dialog()).contains("Settings"));
        clickText(dialog(), "Yes");
        QuestionActivity questions = next(detail, QuestionActivity.class);
        clickText(questions, "Close");
        returnTo(detail, questions);
        // A second of looper time lets any delayed work run; closing the questions must still
        // leave no swipe and keep the detail screen open.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.swipes().isEmpty());
        assertFalse(detail.isFinishing());
    }

    @Test
    public void permissionLocationServiceAndPositionAreCheckedFirstInThatOrder() {
        // No location permission is granted here, so the first click must stop at the permission
        // message with its Settings action.
        ReservationDetailActivity detail = bensReservation();
        clickText(detail, "Start trip");
        waitUntil("the denial", () -> texts(detail).contains("The vehicle opens only within 100 m. Please allow the app to use your location.\nSETTINGS"));
        allow(detail);
        // With permission allowed, a switched-off location service is the next thing checked.
        shadowOf(locationManager()).setLocationEnabled(false);
        clickText(detail, "Start trip");
        assertTrue(texts(dialog()), texts(dialog()).startsWith("Location services off"));
        clickText(dialog(), "No");
        // Service on but no position set yet gives the position-unknown dialog.
        shadowOf(locationManager()).setLocationEnabled(true);
        clickText(detail, "Start trip");
        assertTrue(texts(dialog()), texts(dialog()).startsWith("Position unknown"));
        assertTrue(texts(dialog()).contains("Settings"));
        clickText(dialog(), "No");
        // 0.0005 degrees of latitude is about 56 m, inside the 100 m radius, so all three checks
        // pass and the question screen opens without a dialog.
        standAt(STATION_LATITUDE + 0.0005, STATION_LONGITUDE);
        clickText(detail, "Start trip");
        next(detail, QuestionActivity.class);
    }

    @Test
    public void aKeyBoxTooFarAwayIsDeniedWhenOnlyThatCaseHasAConsequence() {
        grantLocation();
        DriveActivity drive = next(logInAs("city", "gina"), DriveActivity.class);
        // A position about 1.4 km from the key box, as the expected message states; ending the
        // trip must then be refused before any question screen.
        standAt(48.1500, 11.5750);
        click(drive, R.id.drive_imageView_end_trip);
        clickText(dialog(), "OK");
        waitUntil("the denial", () -> texts(drive).contains("You are 1.4 km away from the key box. It opens only within 100 m."));
        assertNoScreenStarted(drive);
    }

    // ---------------------------------------------------------------- job 26

    @Test
    public void answersWithACommentAndAPhotoAreSent() throws Exception {
        grantLocation();
        ReservationDetailActivity detail = bensReservation();
        standAt(STATION_LATITUDE, STATION_LONGITUDE);
        clickText(detail, "Start trip");
        QuestionActivity questions = next(detail, QuestionActivity.class);
        click(questions, R.id.question_button_no);
        assertTrue(texts(dialog()).contains("Call the call center now?"));
        // A No on the first question offers the call center; a single star then brings the
        // cleaning notice, and only after both dialogs may the comment field appear.
        clickText(dialog(), "No");
        rate(questions, 1);
        assertTrue(texts(dialog()).contains("Thank you. We will send a cleaning team."));
        clickText(dialog(), "OK");
        waitUntil("the comment field", () -> questions.findViewById(R.id.question_layout_edit_text_comment) != null
                && questions.findViewById(R.id.question_layout_edit_text_comment).isShown());
        ((EditText) questions.findViewById(R.id.question_layout_edit_text_comment)).setText("Scratch on the left door");
        click(questions, R.id.question_layout_image_view_take_a_photo);
        // The photo button leads to three permission requests in turn; each allow answers the
        // latest one so the screen can ask the next.
        allow(questions);
        allow(questions);
        allow(questions);
        Intent camera = shadowOf(questions).getNextStartedActivity();
        // Intents started before the camera are skipped until the image capture intent appears.
        while (camera != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction())) {
            camera = shadowOf(questions).getNextStartedActivity();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen names its output file in EXTRA_OUTPUT; writing a small JPEG there gives it a
        // real picture to read when the result arrives.
        try (FileOutputStream picture = new FileOutputStream(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        }
        shadowOf(questions).receiveResult(camera, Activity.RESULT_OK, new Intent());
        waitUntil("the thumbnail", () -> ((LinearLayout) questions.findViewById(R.id.question_layout_image_gallery_layout)).getChildCount() == 1);
        sendAnswers(detail, questions);
        next(detail, StartEndReservationActivity.class);
        // Picks the answer with question number 1 among all those the server received; it must
        // carry the typed comment.
        JsonObject damage = server.answers().stream().filter(a -> a.get("questionNo").getAsInt() == 1).findFirst().get();
        assertEquals(12, damage.get("answer").getAsInt());
        assertEquals("Scratch on the left door", damage.get("comment").getAsString());
        // the photo cannot reach Cloudinary from here, so the answer goes without its address
        assertFalse(damage.has("imageUrls"));
    }

    // ---------------------------------------------------------------- job 27

    @Test
    public void anUnconfirmedReturnIsRetriedAndEndedByHand() throws Exception {
        DriveActivity drive = next(logInAs("city", "gina"), DriveActivity.class);
        click(drive, R.id.drive_imageView_end_trip);
        clickText(dialog(), "OK");
        StartEndReservationActivity closing = answerAndClose(drive);
        assertEquals(10, server.answers().get(0).get("answer").getAsInt());
        assertTrue(texts(closing).contains("Closing the key box…"));
        // Twenty seconds of looper time with no confirmation from the key box must bring the
        // timeout message and Retry.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(texts(closing).contains("The key box does not answer. Please try again.\nRetry"));
        // Registers an app for ACTION_DIAL on tel links, so the call button has an activity to
        // start.
        installApp(Intent.ACTION_DIAL, "tel");
        clickText(closing, "Call call center");
        assertEquals("tel:0123456789", shadowOf(closing).getNextStartedActivity().getDataString());
        clickText(closing, "Retry");
        waitUntil("the second swipe", () -> server.swipes().size() == 2);
        // The retry sends a second swipe, this time with the Default action.
        assertEquals("Default", server.swipes().get(1).get("action").getAsString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue("the retry timed out too", texts(closing).contains("The key box does not answer. Please try again.\nRetry"));
        clickText(closing, "Done");
        // Ending by hand leads to the details, which must no longer offer to open the key box.
        ReservationDetailActivity detail = next(closing, ReservationDetailActivity.class);
        assertFalse(texts(detail).contains("Open key box"));
    }

    // ---------------------------------------------------------------- job 30

    @Test
    public void endingClosesTheCarAndShowsTheDetails() {
        DriveActivity drive = next(logInAs("demo", "emil"), DriveActivity.class);
        click(drive, R.id.drive_imageView_end_trip);
        assertTrue(texts(dialog()).contains("Do you really want to end the trip?"));
        clickText(dialog(), "OK");
        // A second dialog asks to leave the vehicle before the question screen appears.
        assertTrue(texts(dialog()).contains("Please get out and close all doors."));
        clickText(dialog(), "OK");
        QuestionActivity questions = next(drive, QuestionActivity.class);
        assertTrue(texts(questions).contains("Is the vehicle parked properly and locked?"));
        click(questions, R.id.question_button_yes);
        sendAnswers(drive, questions);
        StartEndReservationActivity closing = next(drive, StartEndReservationActivity.class);
        assertTrue(texts(closing).contains("Locking the vehicle…"));
        ReservationDetailActivity detail = next(closing, ReservationDetailActivity.class);
        waitUntil("the details", () -> texts(detail).contains("Smart fortwo (B-DM 301)"));
        // The end sends a swipe that only closes and marks the usage as ended.
        assertEquals("OnlyClose", server.swipes().get(0).get("action").getAsString());
        assertEquals("HasBeenUsedAndUsageIsEnded", server.swipes().get(0).get("usageState").getAsString());
    }

    @Test
    public void aReservationWithoutDeviceCapabilitiesShowsItsDetailsAndEndsWithTheDefaultAction() {
        DriveActivity drive = next(logInAs("demo", "emil"), DriveActivity.class);
        // a server may send a reservation without its device's capabilities
        ReflectionHelpers.setField(((DriveFragment) drive.getFragmentManager().findFragmentById(R.id.drive_main)).getReservation(), "deviceCapabilities", null);
        click(drive, R.id.drive_imageView_reservation_info);
        ReservationDetailActivity info = next(drive, ReservationDetailActivity.class);
        waitUntil("the details", () -> texts(info).contains("Smart fortwo (B-DM 301)"));
        click(drive, R.id.drive_imageView_end_trip);
        clickText(dialog(), "OK");
        assertTrue(texts(dialog()).contains("Please get out and close all doors."));
        clickText(dialog(), "OK");
        StartEndReservationActivity closing = answerAndClose(drive);
        assertTrue(texts(closing).contains("Locking the vehicle…"));
        next(closing, ReservationDetailActivity.class);
        // Without capabilities the closing swipe uses the Default action instead of OnlyClose.
        assertEquals("Default", server.swipes().get(0).get("action").getAsString());
    }

    // ---------------------------------------------------------------- states and data the start meets

    @Test
    public void pollingForAClosedKeyBoxEndsAfterARetry() throws Exception {
        DriveActivity drive = next(logInAs("city", "gina"), DriveActivity.class);
        click(drive, R.id.drive_imageView_end_trip);
        clickText(dialog(), "OK");
        StartEndReservationActivity closing = answerAndClose(drive);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Retry after the first timeout starts the polling of the key box.
        clickText(closing, "Retry");
        // the key box never reports: the screen polls once a second until the retry's budget is used up
        waitUntil("the polls used up", () -> {
            // Each step advances the looper 950 ms, just under the one-second poll interval, then
            // reads the private tries counter; the wait ends once it is zero or less.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(950));
            return (int) field(closing, "tries") <= 0;
        });
        // a poll still on its way when the budget ran out answers without asking again
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Real time passes so a poll answered on another thread can post its result, which then
        // runs on the next idle.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        // The counter after that late answer is the baseline; five more seconds of looper and real
        // time must leave it unchanged.
        int left = field(closing, "tries");
        // and asks no more
        for (int second = 0; second < 5; second++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertEquals("no more polls", left, (int) field(closing, "tries"));
    }

    @Test
    public void anIdleItemWithoutATripEndIsCheckedAgainstItsStation() {
        // Edits the server's record for item 5003 before login, so the start meets an idle item
        // with an up-to-date GPS position.
        JsonObject item = onServer(5003).getAsJsonObject("item");
        item.addProperty("isItemNotInUseAndGpsPositionUpToDate", true);
        server.sendWith(5003, "item", item);
        grantLocation();
        ReservationDetailActivity detail = bensReservation();
        standAt(STATION_LATITUDE, STATION_LONGITUDE);
        clickText(detail, "Start trip");
        // The question screen opening shows the position check passed against the station.
        next(detail, QuestionActivity.class);
    }

    @Test
    public void aFreeFloatingReservationWithoutALocationIsShownAndStarted() throws Exception {
        // Books a one-hour slot from now for another user; the server list's last reservation is
        // taken as this one and its location cleared.
        bookElsewhere("dora", 41, 1001, System.currentTimeMillis(), System.currentTimeMillis() + 3600000);
        List<JsonObject> all = server.reservations();
        server.sendWith(all.get(all.size() - 1).get("id").getAsInt(), "location", JsonNull.INSTANCE);
        ReservationDetailActivity detail = next(logInAs("city", "dora"), ReservationDetailActivity.class);
        waitUntil("the details", () -> texts(detail).contains("Renault Zoe (M-CC 1001)"));
        clickText(detail, "Start trip");
        // With no location the start is expected to skip the question screen and go straight to
        // the start/end screen.
        next(detail, StartEndReservationActivity.class);
    }

    @Test
    public void theButtonsFollowTheTimeAfterTheScreenCameBack() throws Exception {
        MainActivity main = logInAs("demo", "anna");
        long opening = System.currentTimeMillis() + 12000;
        // Opening is 12 s from now and the booking runs from 15 to 75 minutes after it, so at
        // first only Edit and More show beside Start trip.
        bookElsewhere("anna", 11, 103, opening + 15 * 60000, opening + 75 * 60000);
        openMyReservations(main);
        clickRow(main, R.id.my_reservations_listView, "Renault Kangoo (B-DM 103)");
        ReservationDetailActivity detail = next(main, ReservationDetailActivity.class);
        assertTrue(texts(detail), texts(detail).contains("Start trip\nEdit\nMore"));
        // Pausing and resuming checks that the buttons still follow the clock after the screen
        // came back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(detail);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(detail);
        // the clock passes the opening and revoke time; the screen's own reload (every 30 s) stays away
        for (long end = opening + 15000; !texts(detail).contains("Start trip\nNavigate") && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(texts(detail), texts(detail).contains("Start trip\nNavigate"));
    }
}
