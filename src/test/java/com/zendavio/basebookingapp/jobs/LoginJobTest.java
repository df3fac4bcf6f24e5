/*
 * Robolectric tests of the login screen against a server on localhost. They cover a login that
 * reaches the map, field checks and a refused password, a retry after a follow-up request failed,
 * a user without a customer being offered a call, the remembered user name and automatic login, a
 * running reservation opening its details, a stored customer replaced at login, and the screen's
 * links. chooseProvider picks a provider by short name and returns its login screen, logIn fills
 * both fields and presses the button, and next waits for the activity started from a given one.
 * One test changes the server's items through field and holds the server's lock while doing so.
 */
package com.zendavio.basebookingapp.jobs;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.WebViewActivity;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3 and 4: logging in, and the links of the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends Screens {

    @Test
    public void logInReachesTheMap() {
        MainActivity main = logIn(chooseProvider("demo"), "anna", "anna-secret");
        // The map has loaded once its Start and End labels are shown.
        waitUntil("the map", () -> texts(main).contains("Start"));
        assertTrue(texts(main).contains("End"));
    }

    @Test
    public void missingOrWrongCredentialsKeepTheLoginScreen() {
        LoginActivity login = chooseProvider("demo");
        // With both fields empty, the user name is checked first. The password error comes only
        // after a name has been entered.
        clickText(login, "Log in");
        assertEquals("Please enter your user name.", error(login, R.id.login_editText_username));

        type(login, R.id.login_editText_username, "anna");
        clickText(login, "Log in");
        assertEquals("Please enter your password.", error(login, R.id.login_editText_password));

        type(login, R.id.login_editText_password, "wrong");
        clickText(login, "Log in");
        waitUntil("the refusal", () -> texts(login).contains("Wrong user name or password."));
        // After the refusal no activity was started, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginAgainAfterAFailedFollowUpRequestGoesOn() {
        // The server's private item map is read by reflection. Removing item 1004 makes a request
        // that follows the login fail with Bad request.
        Map<Integer, JsonObject> items = field(server, "items");
        JsonObject car;
        // Requests are answered while the test runs, so the item map is changed only under the
        // server's lock, both when removing and when restoring.
        synchronized (server) {
            car = items.remove(1004);
        }
        LoginActivity login = chooseProvider("city");
        type(login, R.id.login_editText_username, "gina");
        type(login, R.id.login_editText_password, "gina-secret");
        clickText(login, "Log in");
        // The credentials are accepted, but the following reservations request fails, and the
        // login screen stays with the error.
        waitUntil("the failed reservations", () -> texts(login).contains("Bad request"));
        synchronized (server) {
            items.put(1004, car);
        }
        // With the item restored, pressing log in again must go on to the main screen and not stop
        // on the earlier failure.
        clickText(login, "Log in");
        next(login, MainActivity.class);
    }

    @Test
    public void userWithoutCustomerIsSentToTheCallCenter() throws Exception {
        // Registers an app for dial intents, so the dialog's Call button has something to start.
        installApp(Intent.ACTION_DIAL, "tel");
        LoginActivity login = chooseProvider("demo");
        type(login, R.id.login_editText_username, "felix");
        type(login, R.id.login_editText_password, "felix-secret");
        clickText(login, "Log in");
        waitUntil("the dialog", () -> texts(dialog()).contains("No customer"));

        clickText(dialog(), "Call");
        // The dial intent is read from the login activity's shadow, because the dialog was shown
        // over that activity.
        Intent call = shadowOf(login).getNextStartedActivity();
        assertEquals(Uri.parse("tel:+49301234567"), call.getData());
    }

    @Test
    public void rememberedUserIsFilledInAndAutomaticLoginLogsIn() {
        logIn(chooseProvider("demo"), "anna", "anna-secret");
        // The provider is remembered, so showing the provider choice again passes straight on to
        // the login screen. The user name is filled in, but the password is not.
        LoginActivity again = next(show(ProviderSelectionActivity.class, new Intent()), LoginActivity.class);
        assertEquals("anna", text(again, R.id.login_editText_username));
        assertEquals("", text(again, R.id.login_editText_password));

        // Ticking automatic login and logging in once more makes the next visit go from the login
        // screen to the main screen without any typing.
        clickText(again, "Log in automatically");
        logIn(again, "anna", "anna-secret");
        LoginActivity third = next(show(ProviderSelectionActivity.class, new Intent()), LoginActivity.class);
        MainActivity main = next(third, MainActivity.class);
        waitUntil("the map", () -> texts(main).contains("Start"));
    }

    @Test
    public void runningReservationOpensItsDetails() {
        MainActivity main = logIn(chooseProvider("demo"), "ben", "ben-secret");
        // For a user with a running reservation, the main screen passes on at once to that
        // reservation's details, which show its number 5003.
        ReservationDetailActivity details = next(main, ReservationDetailActivity.class);
        waitUntil("the details", () -> texts(details).contains("5003"));
    }

    @Test
    public void customerStoredByAnotherUserIsDroppedAtLogin() {
        // The first user's login stores a customer. After the second user logs in, the default
        // customer in the secure preferences must be the second user's, id 11.
        logIn(chooseProvider("demo"), "ben", "ben-secret");
        LoginActivity again = next(show(ProviderSelectionActivity.class, new Intent()), LoginActivity.class);
        MainActivity main = logIn(again, "anna", "anna-secret");
        waitUntil("the map", () -> texts(main).contains("Start"));
        assertEquals(11, PreferenceAdapter.getDefaultCustomerId(main.getSecurePreferences()));
    }

    @Test
    public void loginLinksOpenPagesTheMoreSheetAndTheProviderChoice() throws Exception {
        installApp(Intent.ACTION_VIEW, "http");
        installApp(Intent.ACTION_DIAL, "tel");
        LoginActivity login = chooseProvider("demo");
        // A long press on the logo shows the version text.
        login.findViewById(R.id.login_imageView_logo).performLongClick();
        assertTrue(texts(login).contains("1.0 (1.0-1.0)"));

        clickText(login, "Register");
        // With the demo provider and an installed http viewer, Register opens the server's
        // register page in an outside app.
        assertEquals(Uri.parse("http://localhost:18080/pages/register"), shadowOf(login).getNextStartedActivity().getData());

        clickText(login, "More…");
        clickText(dialog(), "Hotline");
        assertEquals(Uri.parse("tel:+49301234567"), shadowOf(login).getNextStartedActivity().getData());

        clickText(login, "More…");
        clickText(dialog(), "Change provider");
        ProviderSelectionActivity selection = next(login, ProviderSelectionActivity.class);
        assertTrue(texts(selection).contains("Enter short name"));
        // Changing provider also removes the stored provider short name, so the choice screen asks
        // for one again.
        assertFalse(selection.getSecurePreferences().contains(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY));
    }

    @Test
    public void internalLoginLinkOpensTheAppsWebView() {
        LoginActivity login = chooseProvider("city");
        // On the city provider the login screen shows the change provider link directly, and
        // Register opens the page in the app's own WebView, not in an outside app.
        assertTrue(texts(login).contains("Change provider"));
        clickText(login, "Register");
        WebViewActivity page = next(login, WebViewActivity.class);
        assertTrue(texts(page).contains("Register"));
        WebView webView = (WebView) page.findViewById(R.id.web_view_webView);
        assertEquals("http://localhost:18080/pages/register", shadowOf(webView).getLastLoadedUrl());
    }

    private static String error(LoginActivity login, int id) {
        // String.valueOf turns a missing error into the text null, so the comparison still runs
        // and fails with a readable message.
        return String.valueOf(((EditText) login.findViewById(id)).getError());
    }
}
