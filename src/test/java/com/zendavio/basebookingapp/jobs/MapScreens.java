package com.zendavio.basebookingapp.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.fragments.MapFragment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps on the map screen. The map is a stand-in that keeps markers and listeners and draws
 * nothing, so a tap on a marker goes to the listener the app registered.
 */
abstract class MapScreens extends Screens {

    static MapFragment map(MainActivity main) {
        return (MapFragment) main.getFragmentManager().findFragmentByTag("Map");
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
        MainActivity main = logInAs(shortcut, user);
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
