package com.zendavio.basebookingapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.server.BookingServer;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh server replacement on the port that config_url names for each test,
 * and the user's steps on real screens.
 */
public abstract class Screens {

    protected BookingServer server;

    @Before
    public void startServer() throws Exception {
        server = BookingServer.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** MyApplication installs Picasso's singleton once per process; each test starts a new application. */
    @After
    public void forgetPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /**
     * Leaves the screens still shown, as a user leaves the app: their timers (map and drive reloads,
     * list sync, button refresh) stop in onPause instead of running on into the next test.
     */
    @After
    public void leaveScreens() {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
    }

    /** Lets the main looper run (Volley answers on it) until the condition holds, for 15 s at most. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Waited in vain for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Creates, shows and focuses an activity, as the system does when it is started. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    /** Waits until the activity has started an activity of the given type, then shows that one. */
    public static <T extends Activity> T next(final Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        waitUntil("a started " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return show(type, started[0]);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Clicks the shown view whose text is the given one, as a user reads it. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        // A label inside a row (a drawer entry, say) is tapped through to the row that takes the click.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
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

    /** Every text the activity shows, one per line. */
    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Every text the view and the views in it show, one per line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            builder.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return builder.toString();
    }

    /** Types the shortcut on the launcher screen and taps Go. */
    public static ProviderSelectionActivity enterShortcut(String shortcut) {
        ProviderSelectionActivity selection = show(ProviderSelectionActivity.class, new Intent());
        click(selection, R.id.provider_selection_button_text_input);
        type(selection, R.id.provider_selection_editText_shortcut, shortcut);
        clickText(selection, selection.getString(R.string.label_go));
        return selection;
    }

    /** Chooses the provider by its shortcut on the launcher screen. */
    public static LoginActivity chooseProvider(String shortcut) {
        return next(enterShortcut(shortcut), LoginActivity.class);
    }

    /** Logs in on the login screen and returns the main screen that follows. */
    public static MainActivity logIn(LoginActivity login, String user, String password) {
        type(login, R.id.login_editText_username, user);
        type(login, R.id.login_editText_password, password);
        clickText(login, login.getString(R.string.label_login));
        return next(login, MainActivity.class);
    }

    /** Logs the user in with the seed's password, from the launcher on. */
    public static MainActivity logInAs(String shortcut, String user) {
        return logIn(chooseProvider(shortcut), user, user + "-secret");
    }

    /** Installs an app on the device that answers the action for URIs of the scheme (dialer, mail, browser, store). */
    public static void installApp(String action, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("app." + scheme, "App");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The latest dialog that is showing. */
    public static Dialog dialog() {
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Every text the dialog shows, one per line. */
    public static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** Clicks the dialog's button or list entry whose text is the given one. */
    public static void clickText(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no dialog entry shows " + text, view);
        tap(view);
        shadowOf(getMainLooper()).idle();
    }

    /** Clicks the view; inside a list, the list takes the click for the row. */
    private static void tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** Draws the window as the display does each frame; drawing moves views that scroll into place, such as a drawer. */
    public static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first shown view of the type, depth first. */
    public static <T extends View> T first(View view, Class<T> type) {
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

    /** The row of the list (or of the list inside the view) that shows the text, scrolled into view, or null. */
    public static View row(Activity activity, int listId, String text) {
        ListView list = first(activity.findViewById(listId), ListView.class);
        for (int position = 0; list != null && position < list.getCount(); position++) {
            list.setSelection(position);
            waitUntil("the row shown", () -> true);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (row != null && texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** Taps the row of the list that shows the text, once it is there. */
    public static void clickRow(Activity activity, int listId, String text) {
        View[] row = new View[1];
        waitUntil("a row " + text, () -> (row[0] = row(activity, listId, text)) != null);
        tap(row[0]);
    }

    /** Waits until the activity has finished, then hands its result to the screen (or fragment) that started it. */
    public static void returnTo(Activity from, Activity finished) {
        waitUntil(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The reservation as the server replacement holds it. */
    protected JsonObject onServer(int id) {
        return server.reservations().stream().filter(r -> r.get("id").getAsInt() == id).findFirst().get();
    }

    /** Another device of the user sends a request to the server. */
    public static HttpURLConnection elsewhere(String user, String method, String path, String json) throws IOException {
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

    /** Another device of the user books the item for the time span (milliseconds since 1970). */
    public static void bookElsewhere(String user, int customerId, int itemId, long from, long until) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String location = elsewhere(user, "POST", "ReservationRequests", "{\"customerId\":" + customerId + ",\"itemId\":" + itemId
                + ",\"from\":\"" + format.format(new Date(from)) + "\",\"until\":\"" + format.format(new Date(until)) + "\"}")
                .getHeaderField("Location");
        HttpURLConnection offers = elsewhere(user, "GET", "ReservationOffers?requestId=" + location.substring(location.lastIndexOf('/') + 1), null);
        int offerId = JsonParser.parseReader(new InputStreamReader(offers.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject()
                .getAsJsonArray("listData").get(0).getAsJsonObject().get("id").getAsInt();
        assertEquals(201, elsewhere(user, "POST", "Reservations", "{\"offerId\":" + offerId + "}").getResponseCode());
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device finds itself at the place, as GPS reports it. */
    public static LatLng standAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(getMainLooper()).idle();
        return new LatLng(latitude, longitude);
    }

    /** A private field of the object or its classes, such as the state a stand-in keeps without getters. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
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
}
