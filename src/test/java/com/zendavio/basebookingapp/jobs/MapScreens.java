package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.fragments.MapFragment;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps on the map screen. The map is a stand-in that keeps markers and listeners and draws
 * nothing, so a tap on a marker goes to the listener the app registered.
 */
abstract class MapScreens extends Screens {

    static MapFragment map(MainActivity main) {
        return (MapFragment) main.getFragmentManager().findFragmentByTag("Map");
    }

    /** A private field of the object or its classes (the stand-in map has no getters for its state). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The marker at the place that is drawn on top (the last one added), or null. */
    static Marker markerAt(MainActivity main, double[] place) {
        List<Marker> markers = field(map(main).getGoogleMap(), "markers");
        Marker top = null;
        for (Marker marker : new ArrayList<>(markers)) {
            LatLng position = marker.getPosition();
            if (Math.abs(position.latitude - place[0]) < 1e-4 && Math.abs(position.longitude - place[1]) < 1e-4) {
                top = marker;
            }
        }
        return top;
    }

    static int markerCount(MainActivity main) {
        return ((List<?>) field(map(main).getGoogleMap(), "markers")).size();
    }

    static Marker waitForMarker(MainActivity main, double[] place) {
        waitUntil("a marker at " + place[0] + "," + place[1], () -> map(main).getGoogleMap() != null && markerAt(main, place) != null);
        return markerAt(main, place);
    }

    /** Logs in and waits until the map shows a marker at the place. */
    static MainActivity mapWith(String shortcut, String user, double[] place) {
        MainActivity main = logIn(chooseProvider(shortcut), user, user + "-secret");
        if (map(main) == null) {
            // A user with a reservation under way starts on the reservations: the drawer leads to the map.
            ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(MainActivity.NEW_RESERVATION_ID, 0);
        }
        waitForMarker(main, place);
        return main;
    }

    /**
     * Taps the marker at the place: the map hands the tap to the listener the app registered. Markers
     * a superseded clusterer left on the map take no taps, so the next one down the stack gets it.
     */
    static void tapMarker(MainActivity main, double[] place) {
        settle(main);
        waitUntil("a marker at " + place[0] + "," + place[1] + " that takes the tap", () -> {
            List<Marker> markers = new ArrayList<>(field(map(main).getGoogleMap(), "markers"));
            for (int i = markers.size() - 1; i >= 0; i--) {
                LatLng position = markers.get(i).getPosition();
                if (Math.abs(position.latitude - place[0]) < 1e-4 && Math.abs(position.longitude - place[1]) < 1e-4
                        && map(main).onMarkerClick(markers.get(i))) {
                    return true;
                }
            }
            return false;
        });
        waitUntil("the tap handled", () -> true);
    }

    /** Waits until the map has its data and its markers stay as they are for a while. */
    static void settle(MainActivity main) {
        List<Object> last = new ArrayList<>();
        int[] calm = {0};
        waitUntil("the map settled", () -> {
            List<Object> now = new ArrayList<>();
            for (Marker marker : new ArrayList<Marker>(field(map(main).getGoogleMap(), "markers"))) {
                now.add(marker);
                now.add(marker.getPosition());
            }
            calm[0] = now.equals(last) && !shown(main, R.id.map_progress_bar_reload) ? calm[0] + 1 : 0;
            last.clear();
            last.addAll(now);
            return calm[0] == 8;
        });
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the result the finished screen set back to the screen (or fragment) that started it. */
    static void returnTo(Activity caller, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " has not finished", finished.isFinishing());
        shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A request to the server's REST API as another device of the user sends it. */
    static HttpURLConnection http(String method, String path, String user, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/api/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user + "-secret").getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    /** Another device of the user books the item for the time span. */
    static void occupy(String user, int customerId, int itemId, long from, long until) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String location = http("POST", "ReservationRequests", user, "{\"customerId\":" + customerId + ",\"itemId\":" + itemId
                + ",\"from\":\"" + format.format(new Date(from)) + "\",\"until\":\"" + format.format(new Date(until)) + "\"}")
                .getHeaderField("Location");
        HttpURLConnection offers = http("GET", "ReservationOffers?requestId=" + location.substring(location.lastIndexOf('/') + 1), user, null);
        int offerId = JsonParser.parseReader(new InputStreamReader(offers.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonArray("listData").get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(201, http("POST", "Reservations", user, "{\"offerId\":" + offerId + "}").getResponseCode());
    }

    /** The row of the list that shows the text, scrolled into view, or null. */
    static View row(Activity activity, int listId, String text) {
        ListView list = activity.findViewById(listId);
        for (int position = 0; position < list.getCount(); position++) {
            list.setSelection(position);
            waitUntil("the row shown", () -> true);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row != null && texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    static void clickRow(Activity activity, int listId, String text) {
        waitUntil("a row " + text, () -> row(activity, listId, text) != null);
        ListView list = activity.findViewById(listId);
        View row = row(activity, listId, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            builder.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    /** The device finds itself at the place (GPS). */
    static LatLng fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        return new LatLng(latitude, longitude);
    }

    /** Taps the view until it opens the screen (it does nothing while its data is still loading). */
    static <T extends Activity> T clickUntil(Activity from, int id, Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil("a started " + type.getSimpleName(), () -> {
            click(from, id);
            for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null && started[0] == null;
                    intent = shadowOf(from).getNextStartedActivity()) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return show(type, started[0]);
    }
}
