package com.zendavio.basebookingapp.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The steps of the reservation and trip jobs: lists, dialogs, results, location and another device. */
abstract class TripScreens extends Screens {

    static MainActivity logInAs(String shortcut, String user) {
        return logIn(chooseProvider(shortcut), user, user + "-secret");
    }

    static void openMyReservations(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(MainActivity.MY_RESERVATIONS_ID, 0);
    }

    /** Taps the list row that shows the text. */
    static void clickRow(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }

    /** Waits until the activity has finished, then hands its result to the one that started it. */
    static void returnTo(Activity from, Activity finished) {
        waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The activity started no screen of this app (a system request, such as for a permission, aside). */
    static void assertNoScreenStarted(Activity activity) {
        shadowOf(getMainLooper()).idle();
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            assertNull(String.valueOf(intent), intent.getComponent());
        }
    }

    /** Pulls the list down: the end of the gesture calls the listener the screen registered. */
    static void pullToRefresh(Activity activity, int id) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(id))).onRefresh();
    }

    /** Types into the dialog's text field. */
    static void type(Dialog dialog, String text) {
        EditText field = first(dialog.getWindow().getDecorView(), EditText.class);
        assertNotNull("no text field in the dialog", field);
        field.setText(text);
    }

    /** The first shown view of the type, depth first. */
    static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE || type.isInstance(view)) {
            return view.getVisibility() == View.VISIBLE ? type.cast(view) : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Another device of the user sends a request to the server. */
    static HttpURLConnection elsewhere(String user, String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/api/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "-secret").getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** Another device books the item from minutes from now until minutes from now. */
    static void bookElsewhere(String user, int customerId, int itemId, int fromMinutes, int untilMinutes) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        long now = System.currentTimeMillis();
        String location = elsewhere(user, "POST", "ReservationRequests", "{\"customerId\":" + customerId + ",\"itemId\":" + itemId
                + ",\"from\":\"" + format.format(new Date(now + fromMinutes * 60000L)) + "\",\"until\":\""
                + format.format(new Date(now + untilMinutes * 60000L)) + "\"}").getHeaderField("Location");
        HttpURLConnection offers = elsewhere(user, "GET", "ReservationOffers?requestId=" + location.substring(location.lastIndexOf('/') + 1), null);
        int offerId = JsonParser.parseReader(new InputStreamReader(offers.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonArray("listData").get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(201, elsewhere(user, "POST", "Reservations", "{\"offerId\":" + offerId + "}").getResponseCode());
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device's position fix, as GPS reports it. */
    static void standAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
