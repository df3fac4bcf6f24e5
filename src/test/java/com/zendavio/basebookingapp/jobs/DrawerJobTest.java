/*
 * Logs in through the login screen and drives the main screen's navigation drawer: each test opens
 * the drawer, taps an entry and checks the page, dialog or intent that follows. The drawer slides,
 * so openDrawer, choose and back all wait until it is fully open or fully closed, drawing the
 * screen on each poll. Intents for dialling, mail and the store are read back with startedIntent,
 * which passes over permission requests; installApp is called first for these actions and schemes.
 * The tests run at a screen height of 1000dp.
 */
package com.zendavio.basebookingapp.jobs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5, the navigation drawer, and the jobs it leads to: 31 to 38.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DrawerJobTest extends Screens {

    @Test
    public void drawerOpensEachScreenAndBackStepsThroughThem() {
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        choose(main, "My reservations");
        waitUntil("the reservations", () -> texts(main).contains("VW up!"));
        choose(main, "Open source licences");
        // The licences page lists each library with its licence on the next line.
        assertTrue(texts(main).contains("Volley 1.2.1\nApache License 2.0"));

        // Back from the licences page returns to the page shown before it.
        back(main);
        waitUntil("the reservations again", () -> texts(main).contains("VW up!"));
        openDrawer(main);
        // With the drawer open, back only closes the drawer and leaves the reservations page in
        // place.
        back(main);
        assertTrue(texts(main).contains("VW up!"));

        choose(main, "New reservation");
        assertTrue(texts(main).contains("Start"));
        // On the map page, back finishes the activity instead of stepping further.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void turnedScreenKeepsItsPageAndShowsTheReservationOnce() {
        // Ben's login opens the main screen with an intent that leads to one of his reservations.
        Intent withReservation = logIn(chooseProvider("demo"), "ben", "ben-secret").getIntent();
        // A second main screen is built from that same intent through a controller, so that it can
        // be recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, withReservation).setup();
        MainActivity main = controller.get();
        // The intent's reservation is opened in the details screen as soon as the main screen is
        // set up.
        assertEquals(ReservationDetailActivity.class.getName(), startedIntent(main).getComponent().getClassName());
        choose(main, "Open source licences");
        // The loop empties the queue of started screens, so the check after the turn sees only
        // what the recreated screen starts.
        while (startedIntent(main) != null) {
            // the details that the login opened
        }

        // Recreating stands for turning the device: the page must stay, and the reservation must
        // not be opened a second time.
        MainActivity turned = controller.recreate().get();
        waitUntil("the licences page kept", () -> texts(turned).contains("Volley 1.2.1\nApache License 2.0"));
        assertNull(startedIntent(turned));
    }

    @Test
    public void contactPageCallsTheProvider() throws Exception {
        installApp(Intent.ACTION_DIAL, "tel");
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        choose(main, "Contact");
        clickText(main, "+49301234567");
        // Tapping the number dials it through a tel: URI.
        assertEquals(Uri.parse("tel:+49301234567"), startedIntent(main).getData());
    }

    @Test
    public void withoutContactInformationTheDrawerCallsTheCallCenter() throws Exception {
        installApp(Intent.ACTION_DIAL, "tel");
        MainActivity main = logIn(chooseProvider("city"), "dora", "dora-secret");
        // The "city" provider has no contact page, so the drawer offers a direct call to the call
        // center in its place.
        choose(main, "Call call center");
        assertEquals(Uri.parse("tel:0123456789"), startedIntent(main).getData());
    }

    @Test
    public void privacyStatementShowsAndAnalyticsCanBeSwitchedOff() throws Exception {
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        waitUntil("the map", () -> texts(main).contains("Start"));
        // The live list is kept, so the size check later also sees any hit added after this point.
        List<?> hits = analyticsHits(main);
        int sent = hits.size();
        choose(main, "Privacy");
        assertTrue(texts(main).contains("Privacy statement"));
        // the asset wraps its sentences across lines
        assertTrue(texts(main), texts(main).contains("your position to your provider's booking server. It keeps your user name on this device"));
        assertTrue(((SwitchCompat) main.findViewById(R.id.privacy_switch_enable_analytics)).isChecked());
        // Tapping the label switches analytics off.
        clickText(main, "Send anonymous usage statistics");

        choose(main, "New reservation");
        waitUntil("the map", () -> texts(main).contains("Start"));
        // No new hits were sent while moving between pages after the switch.
        assertEquals(sent, hits.size());
        choose(main, "Privacy");
        assertFalse(((SwitchCompat) main.findViewById(R.id.privacy_switch_enable_analytics)).isChecked());
    }

    @Test
    public void additionalContentsOpenInsideOrInTheirApps() throws Exception {
        installApp(Intent.ACTION_SENDTO, "mailto");
        installApp(Intent.ACTION_DIAL, "tel");
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        choose(main, "Prices");
        WebView page = (WebView) main.findViewById(R.id.fragment_web_view_webView);
        // Additional contents with a page address load in the screen's own WebView from the local
        // server.
        assertEquals("http://localhost:18080/pages/prices", shadowOf(page).getLastLoadedUrl());
        assertTrue(texts(main).contains("Prices"));

        // A mail entry starts a mail app with the provider's address instead of showing a page.
        choose(main, "Service mail");
        Intent mail = startedIntent(main);
        assertEquals(Arrays.asList("service@demo.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        choose(main, "Hotline");
        assertEquals(Uri.parse("tel:+49301234567"), startedIntent(main).getData());
    }

    @Test
    public void drawerHeaderFollowsRatesAndMailsTheProvider() throws Exception {
        installApp(Intent.ACTION_SENDTO, "mailto");
        installApp(Intent.ACTION_VIEW, "market");
        MainActivity main = logIn(chooseProvider("city"), "dora", "dora-secret");
        openDrawer(main);
        // The "city" provider names no accounts for these networks, so their icons are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_imageView_gp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_imageView_instagram).getVisibility());

        click(main, R.id.main_imageView_fb);
        assertEquals(Uri.parse("https://www.facebook.com/citycar"), startedIntent(main).getData());
        click(main, R.id.main_imageView_rate);
        // Rating opens the store page for the app's package.
        assertEquals(Uri.parse("market://details?id=com.zendavio.basebookingapp"), startedIntent(main).getData());
        click(main, R.id.main_imageView_mail);
        Intent mail = startedIntent(main);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The feedback mail carries the app version in its text.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0 (1.0-1.0)"));
    }

    @Test
    public void versionEntryOffersTheStoreAndTheLogoTellsTheServerVersions() throws Exception {
        installApp(Intent.ACTION_VIEW, "market");
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        openDrawer(main);
        // A long press on the logo shows the server versions.
        main.findViewById(R.id.main_imageView_logo).performLongClick();
        waitUntil("the versions", () -> texts(main).contains("C: 2.24.2000\nI: 5.1.0"));
        choose(main, "Version 1.0 (1.0-1.0)\n(c) Demo Carsharing");
        assertTrue(texts(dialog()).contains("Look for a newer version in the store?"));
        clickText(dialog(), "Yes");
        assertEquals(Uri.parse("market://details?id=com.zendavio.basebookingapp"), startedIntent(main).getData());
    }

    @Test
    public void logOutKeepsTheUserNameAndForgetsTheSession() {
        LoginActivity before = chooseProvider("demo");
        clickText(before, "Log in automatically");
        MainActivity main = logIn(before, "anna", "anna-secret");
        // Waiting for geo fence 1 to be cached makes sure that log out really has something to
        // clear.
        waitUntil("the map's geo fences", () -> CacheAdapter.containsGeoFence(main, 1));
        choose(main, "Log out");
        LoginActivity login = next(main, LoginActivity.class);
        assertEquals("anna", ((EditText) login.findViewById(R.id.login_editText_username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_editText_password)).getText().toString());
        // Log out forgets the password and automatic login but keeps the user name filled in.
        assertNull(PreferenceAdapter.getLogin(login.getSecurePreferences()).getPassword());
        assertFalse(PreferenceAdapter.isAutomaticLogin(login.getSecurePreferences()));
        assertNull(CacheAdapter.getProfile(login));
        assertNull(CacheAdapter.getRequestParameter(login));
        assertNull(CacheAdapter.getProviderConfiguration(login));
        assertFalse(CacheAdapter.containsGeoFence(login, 1));
        // The server address and the map's last position survive log out, while the profile and
        // provider caches do not.
        assertEquals("http://localhost:18080/api/", login.getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl());
        assertNotNull(CacheAdapter.getLatLngZoom(login));
        clickText(login, "More…");
        // After log out the login screen's menu offers one way to change the provider, next to the
        // hotline.
        assertEquals("one provider change", "Hotline\nChange provider\n", texts(dialog()));
    }

    @Test
    public void reservationImageOpensEnlarged() {
        MainActivity main = logIn(chooseProvider("demo"), "ben", "ben-secret");
        ReservationDetailActivity details = next(main, ReservationDetailActivity.class);
        click(details, R.id.reservation_detail_imageView);
        ImageView enlarged = (ImageView) dialog().findViewById(R.id.fragment_image_dialog_imageView);
        // The enlarged image counts as loaded once a bitmap 700 pixels wide is drawn.
        waitUntil("the image", () -> enlarged.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) enlarged.getDrawable()).getBitmap().getWidth() == 700);
    }

    private static void openDrawer(MainActivity main) {
        // The drawer opens with an animation, so the call is followed by a wait.
        main.openDrawer();
        waitForDrawer(main, true);
    }

    private static void waitForDrawer(MainActivity main, boolean open) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        waitUntil("the drawer", () -> {
            // Drawing on each poll lets the slide go on; without it the drawer's state would not
            // change.
            draw(main);
            // Both checks must agree, because a sliding drawer can already count as open while
            // still visible only in part, or the reverse.
            return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
        });
    }

    /** Opens the drawer and taps its entry. */
    private static void choose(MainActivity main, String entry) {
        openDrawer(main);
        clickText(main, entry);
        // Tapping an entry closes the drawer, so the wait for the closed drawer comes after the
        // tap.
        waitForDrawer(main, false);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        waitForDrawer(main, false);
    }

    /** The hits that the analytics tracker made by the app was handed (the stand-in keeps them instead of sending them). */
    private static List<?> analyticsHits(MainActivity main) {
        // The tracker is fetched with the same id the app uses, so it is the app's own instance;
        // its private hits list is read by reflection.
        Tracker tracker = ((MyApplication) main.getApplication()).getDefaultTracker("UA-0000000-1");
        return field(tracker, "hits");
    }

    private static Intent startedIntent(MainActivity main) {
        Intent intent;
        // Permission requests are started like screens too, so they are passed over to reach the
        // intent the test asked for.
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }
}
