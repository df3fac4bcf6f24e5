/*
 * Robolectric tests of the main map screen. They cover clustered markers and their info window,
 * leaving the map before its requests have answered, the inactive customer banner, the reload
 * timer, framing and distances from the user's location, the location client across a restart, the
 * place search, the layout settings, the point-of-interest layer, and the list of offers sorted by
 * distance. mapWith logs in and opens the map around given coordinates, tapMarker and markerAt
 * find markers by position, and map returns the map fragment, or null while it is not shown.
 * Private state of the app and of the map is read or replaced through field and ReflectionHelpers.
 * Gazetteer is a Robolectric shadow of Geocoder that only the search test installs through its
 * Config.
 */
package com.zendavio.basebookingapp.jobs;

import android.app.Instrumentation;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.activities.MapLayoutSettingActivity;
import com.zendavio.basebookingapp.activities.PlacesSearchActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 11, 12, 13 and 14: the map, its controls, its layers and the list of offers. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest extends MapScreens {

    /**
     * Latitude and longitude pairs, in that order, of places that the tests tap, look for or
     * expect to see framed on the map.
     */
    static final double[] CENTRAL_STATION = {52.5251, 13.3694}, MARKET_SQUARE = {52.5163, 13.3777},
            TOWN_HALL = {52.5186, 13.4081}, BMW = {52.5152, 13.4141}, GARAGE = {52.5262, 13.3671};

    @Test
    public void mapShowsStationsAndItemsInClustersWithTheirInfoWindow() {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        // At the opening zoom the Town Hall shares a cluster with a nearby item, so no marker
        // stands at its own position.
        assertNull("Town Hall lies in one cluster with the BMW", markerAt(main, TOWN_HALL));
        // The neighbouring item is tapped first, so that the Town Hall then has a marker of its
        // own to tap.
        tapMarker(main, BMW);
        tapMarker(main, TOWN_HALL);
        assertEquals("Town Hall", text(main, R.id.map_info_window_textView_title));
        assertFalse("nothing free to book", shown(main, R.id.map_info_window_fab));
        tapMarker(main, MARKET_SQUARE);
        // The info window shows one field per line. If the check fails, the message prints all the
        // texts on the screen.
        assertTrue(texts(main), texts(main).contains("Fiat 500 (B-DM 201)\nunknown\n90%\n€10.00"));
        assertTrue(shown(main, R.id.map_info_window_fab));
        // the booking data may answer after the map elements; until it is there the button waits
        ReflectionHelpers.setField(map(main), "bookingData", null);
        // With the booking data cleared, a click on the book button must send nothing, and the
        // server records no request.
        click(main, R.id.map_info_window_fab);
        assertTrue(server.requests().isEmpty());
        // A tap on an empty part of the map closes the info window.
        map(main).onMapClick(new LatLng(52.52, 13.39));
        waitUntil("the info window closed", () -> !shown(main, R.id.map_info_window));
    }

    @Test
    public void mapLeftBeforeItsAnswersCameLetsThemGo() throws Exception {
        // Ben's trip is under way: he starts on his reservations, opens the map and goes back at once.
        MainActivity main = logInAs("demo", "ben");
        assertNull("starts on the reservations", map(main));
        openTheMapAndGoBackAtOnce(main);
        // offline the answers are errors
        server.stop();
        // The same open-and-leave path must also cope with answers that come back as errors.
        openTheMapAndGoBackAtOnce(main);
    }

    private static void openTheMapAndGoBackAtOnce(MainActivity main) throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(MainActivity.NEW_RESERVATION_ID, 0);
        // the map asks for its data as soon as it is ready
        for (int i = 0; i < 1000 && (map(main) == null || map(main).getGoogleMap() == null); i++) {
            // Runs the main looper one task at a time, at most 1000 times, until the fragment
            // exists and its map is ready.
            shadowOf(getMainLooper()).runOneTask();
        }
        // The controls have slid in (a device stops the slide with the screen; Robolectric would play it on).
        main.findViewById(R.id.map_controls_layout).clearAnimation();
        // Back removes the fragment, and executing the pending transactions makes that happen now,
        // so map returns null before any answer arrives.
        main.onBackPressed();
        main.getFragmentManager().executePendingTransactions();
        assertNull(map(main));
        // the answers come within a moment
        for (int i = 0; i < 60; i++) {
            // Sixty rounds of 50 ms give three seconds in which late answers reach the fragment
            // that has gone. The test passes if nothing throws.
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void inactiveCustomerSeesABannerAndNoBookButton() {
        MainActivity main = mapWith("demo", "ben", CENTRAL_STATION);
        assertFalse(shown(main, R.id.map_layout_inactive_customer));
        Spinner customers = main.findViewById(R.id.map_spinner_customer);
        // Choosing the third entry of the customer spinner switches to an inactive customer, which
        // brings up the banner.
        customers.setSelection(2);
        waitUntil("the banner", () -> shown(main, R.id.map_layout_inactive_customer));
        tapMarker(main, MARKET_SQUARE);
        assertTrue(shown(main, R.id.map_info_window));
        assertFalse(shown(main, R.id.map_info_window_fab));
    }

    @Test
    public void mapReloadsEveryMinuteUnlessAMarkerIsSelected() throws Exception {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        tapMarker(main, BMW);
        tapMarker(main, TOWN_HALL);
        // Another device revokes the reservation that keeps the Town Hall van busy.
        assertEquals(204, elsewhere("ben", "DELETE", "Reservations/5004?callcenterComment=plans%20changed", null).getResponseCode());
        // The map's private timer task is taken out and run by hand, so the test does not have to
        // wait a minute.
        TimerTask reload = field(map(main), "timerTask");
        reload.run();
        // An always-true condition only gives a reload the chance to land before the info window
        // is checked.
        waitUntil("a while", () -> true);
        assertTrue("no reload while a marker is selected", shown(main, R.id.map_info_window));
        map(main).onMapClick(new LatLng(52.52, 13.39));
        // With no marker selected, the same task does reload. The Town Hall then shows a different
        // vehicle with its book button, since the reservation that kept the other one busy was
        // revoked.
        reload.run();
        waitUntil("the reload", () -> !shown(main, R.id.map_progress_bar_reload));
        tapMarker(main, TOWN_HALL);
        assertEquals("Mercedes Sprinter (B-DM 401)", text(main, R.id.map_info_window_textView_title));
        assertTrue(shown(main, R.id.map_info_window_fab));
    }

    @Test
    public void myLocationFramesMeWithTheNearestOffers() {
        grantLocation();
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        GoogleMap googleMap = map(main).getGoogleMap();
        // The camera is first moved far away, so only a real refit of the view can bring every
        // place into sight.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 13));
        // standAt sets the device's location and returns it as a LatLng.
        LatLng me = standAt(52.5240, 13.3700);
        waitUntil("me and the offers framed", () -> visible(main, me, CENTRAL_STATION, MARKET_SQUARE, TOWN_HALL, BMW));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.137, 11.575), 13));
        click(main, R.id.map_imageView_myLocation);
        waitUntil("me and the offers framed again", () -> visible(main, me, CENTRAL_STATION, MARKET_SQUARE, TOWN_HALL, BMW));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTRAL_STATION[0], CENTRAL_STATION[1]), 16));
        tapMarker(main, CENTRAL_STATION);
        String distance = text(main, R.id.map_info_window_textView_distance);
        // Accepts 0.1 km with one optional further digit, and either a point or a comma as the
        // decimal separator, depending on the locale.
        assertTrue(distance, distance.matches("0[.,]1\\d? km"));
        // Lets three seconds of main looper time pass before the next location fix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 0.01 degrees of latitude is about 1.11 km, so the distance shown from this fix must read
        // 1.1 or 1.11 km.
        standAt(CENTRAL_STATION[0] + 0.01, CENTRAL_STATION[1]);
        distance = text(main, R.id.map_info_window_textView_distance);
        assertTrue("the distance from the new fix: " + distance, distance.matches("1[.,]1\\d? km"));
    }

    @Test
    public void myLocationNeedsThePermissionAndTheLocationService() {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        // Without the location permission the click shows the permission error. Once permission is
        // granted, a disabled location service shows its own message.
        click(main, R.id.map_imageView_myLocation);
        waitUntil("the permission error", () -> texts(main).contains(main.getString(R.string.error_location_permission_missing)));
        grantLocation();
        shadowOf(locationManager()).setLocationEnabled(false);
        click(main, R.id.map_imageView_myLocation);
        waitUntil("the location service error", () -> texts(main).contains(main.getString(R.string.map_location_services_deactivated_message)));
    }

    @Test
    public void myLocationAfterTheAppWasAwayLetsTheOldLocationClientGo() {
        grantLocation();
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        // The location client is read from the activity's private field, so the test can compare
        // it by identity after the restart.
        GoogleApiClient before = field(main, "mGoogleApiClient");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Runs pause, stop, restart, start and resume in that order, as when the app comes back
        // from the background.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        click(main, R.id.map_imageView_myLocation);
        // My location after the restart must build a new client, and the one from before must no
        // longer be connected.
        waitUntil("a new client", () -> field(main, "mGoogleApiClient") != before);
        assertFalse(before.isConnected());

        GoogleApiClient after = field(main, "mGoogleApiClient");
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        // Destroying the activity must disconnect the newer client as well.
        assertFalse(after.isConnected());
    }

    /** The device's geocoder for the place search: it knows a few places. */
    @Implements(value = Geocoder.class, isInAndroidSdk = false)
    public static class Gazetteer {
        /**
         * Calls the listener with the one Alexanderplatz address when the query is a
         * case-insensitive part of that name, such as alex, and with an empty list for any other
         * query.
         */
        @Implementation
        protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<>();
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Alexanderplatz, 10178 Berlin");
            address.setLatitude(52.5219);
            address.setLongitude(13.4132);
            if ("Alexanderplatz".toLowerCase().contains(name.toLowerCase())) {
                found.add(address);
            }
            listener.onGeocode(found);
        }

        /**
         * Reporting the geocoder as present lets code that checks Geocoder.isPresent go on to
         * query it.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }
    }

    @Test
    @Config(shadows = Gazetteer.class)
    public void searchMovesTheMapToAPlaceOrSelectsAnElement() {
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        // alex finds the shadow's single place. Later, town finds an element on the map, which is
        // selected and not just moved to.
        PlacesSearchActivity search = search(main, "alex");
        clickRow(search, R.id.places_listView_results, "Alexanderplatz");
        returnTo(main, search);
        assertEquals(new LatLng(52.5219, 13.4132), map(main).getGoogleMap().getCameraPosition().target);
        // Choosing a place centres the camera on it at zoom 15, compared with no tolerance.
        assertEquals(15f, map(main).getGoogleMap().getCameraPosition().zoom, 0f);
        search = search(main, "town");
        clickRow(search, R.id.places_listView_results, "Town Hall");
        returnTo(main, search);
        waitUntil("the element selected", () -> shown(main, R.id.map_info_window));
        assertEquals("Town Hall", text(main, R.id.map_info_window_textView_title));
    }

    @Test
    public void layoutSettingsSwitchMapTypeTrafficAndLayers() {
        MainActivity main = mapWith("demo", "anna", GARAGE);
        click(main, R.id.map_imageView_layers);
        MapLayoutSettingActivity settings = next(main, MapLayoutSettingActivity.class);
        // Satellite, traffic and the parking layer are changed and confirmed with OK. The waits
        // below show the parking layer was switched off.
        clickText(settings, "Satellite");
        clickText(settings, "Show traffic");
        clickText(settings, "Parking");
        clickText(settings, "OK");
        returnTo(main, settings);
        GoogleMap googleMap = map(main).getGoogleMap();
        // Map type and traffic are read from private fields of the map object.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, (int) field(googleMap, "mapType"));
        assertTrue(field(googleMap, "trafficEnabled"));
        waitUntil("the parking layer hidden", () -> markerAt(main, GARAGE) == null);
        click(main, R.id.map_imageView_layers);
        settings = next(main, MapLayoutSettingActivity.class);
        clickText(settings, "Hybrid");
        // Leaving with back after choosing Hybrid throws the choice away, so the satellite type
        // stays.
        settings.onBackPressed();
        returnTo(main, settings);
        assertEquals("Back keeps the layout", GoogleMap.MAP_TYPE_SATELLITE, (int) field(googleMap, "mapType"));
    }

    @Test
    public void poiLayerShowsItsInfoAndTheWayOnFootAndClustersWhenZoomedOut() {
        MainActivity main = mapWith("demo", "anna", GARAGE);
        tapMarker(main, GARAGE);
        assertEquals("Parking garage Central Station", text(main, R.id.map_layer_info_window_textView_title));
        assertEquals("Open 24 h, 2.50 per hour", text(main, R.id.map_layer_info_window_textView_desc));
        click(main, R.id.map_layer_info_window_fab);
        Intent directions = shadowOf(main).getNextStartedActivity();
        // mode=w asks the navigation app for walking directions to the layer's point.
        assertEquals("google.navigation:q=52.5262,13.3671&mode=w", directions.getData().toString());
        // Zooming out to level 10 lets the clusterer merge the markers.
        map(main).getGoogleMap().moveCamera(CameraUpdateFactory.zoomTo(10));
        // The four parking places and the four offers each become one cluster, drawn with its count.
        waitUntil("two clusters", () -> markerCount(main) == 2);
    }

    @Test
    public void listSortsTheOffersByDistanceAndFindsOneOnTheMap() {
        grantLocation();
        MainActivity main = mapWith("demo", "anna", CENTRAL_STATION);
        MapElementListActivity list = clickUntil(main, R.id.map_imageView_list, MapElementListActivity.class);
        assertEquals(asList("Central Station", "Fiat 500", "BMW i3", "Town Hall"), rowTitles(list));
        // Standing near the Town Hall reverses the order, so the list sorts again whenever a new
        // location arrives.
        standAt(52.5190, 13.4090);
        waitUntil("the nearest first", () -> rowTitles(list).equals(asList("Town Hall", "BMW i3", "Fiat 500", "Central Station")));
        // The row's find-on-map control returns to the map and selects that element in the info
        // window.
        row(list, R.id.map_element_list_list_view, "Fiat 500").findViewById(R.id.map_element_list_entry_find_on_map).performClick();
        returnTo(main, list);
        waitUntil("the element selected", () -> shown(main, R.id.map_info_window));
        assertEquals("Fiat 500 (B-DM 201)", text(main, R.id.map_info_window_textView_title));
    }

    /** The titles of the rows, read while scrolling through the list from its top. */
    private static List<String> rowTitles(MapElementListActivity list) {
        List<String> titles = new ArrayList<>();
        ListView rows = list.findViewById(R.id.map_element_list_list_view);
        for (int position = 0; position < rows.getCount(); position++) {
            // A ListView only has child views for its visible rows, so each position is first
            // selected to scroll it into view. The child index is the position minus the first
            // visible position, for example position 3 with first visible 1 is child 2.
            rows.setSelection(position);
            // An always-true wait only gives the list the chance to lay out the rows it has just
            // scrolled to.
            waitUntil("the row shown", () -> true);
            View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
            titles.add(((TextView) row.findViewById(R.id.map_element_list_entry_textView_title)).getText().toString());
        }
        return titles;
    }

    private static PlacesSearchActivity search(MainActivity main, String what) {
        click(main, R.id.map_imageView_search);
        PlacesSearchActivity search = next(main, PlacesSearchActivity.class);
        // The typed text starts the search, whose results fill the places list that the caller
        // clicks in.
        type(search, R.id.places_autocompleteTextView_search, what);
        return search;
    }

    /** Whether the map's visible region shows all the places. */
    private static boolean visible(MainActivity main, LatLng me, double[]... places) {
        // The bounds of the region the map currently shows, as projected by its camera.
        LatLngBounds bounds = map(main).getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
        for (double[] place : places) {
            if (!bounds.contains(new LatLng(place[0], place[1]))) {
                return false;
            }
        }
        // The user's own location must be in view as well.
        return bounds.contains(me);
    }

    @Test
    public void listDropsAnOfferThatWasTakenMeanwhile() throws Exception {
        // Opens the map around the item that the booking tests use.
        MainActivity main = mapWith("city", "dora", BookJobsTest.RENAULT_ZOE);
        MapElementListActivity list = clickUntil(main, R.id.map_imageView_list, MapElementListActivity.class);
        clickRow(list, R.id.map_element_list_list_view, "Renault Zoe");
        BookActivity book = next(list, BookActivity.class);
        // While the booking screen is open, the same item is booked elsewhere for the next hour
        // (3600000 ms), so booking it here fails.
        bookElsewhere("dora", 41, 1001, System.currentTimeMillis(), System.currentTimeMillis() + 3600000);
        click(book, R.id.book_button_book);
        returnTo(list, book);
        // Back in the list, the message is shown and the item's row has been removed.
        waitUntil("the info", () -> texts(list).contains("The vehicle is no longer available."));
        assertNull(row(list, R.id.map_element_list_list_view, "Renault Zoe"));
    }
}
