/*
 * Robolectric tests that drive the app's real screens against the BookingServer that Screens
 * starts on port 18080 for each test. They check that the runtime configuration survives a parcel
 * round trip to the login screen, that another API key is refused, that customer paging skips a
 * deleted customer, that versions compare number by number, that float fields enforce bounds and
 * show BBCode labels, and that check results get distinct messages. Network answers arrive on the
 * main looper, so every test waits on it through waitUntil.
 */
package com.zendavio.basebookingapp;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.zendavio.basebookingapp.activities.CustomerSelectionActivity;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.custom_fields.CustomFieldView;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.Versions;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.server.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules of the app's own types that the jobs rest on, through the screens and classes that use them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends Screens {

    @Test
    public void providerConfigurationReachesTheLoginScreenWhole() {
        ProviderSelectionActivity selection = enterShortcut("demo");
        final Intent[] started = new Intent[1];
        // getNextStartedActivity hands each started intent out once, so the one found is kept in
        // an array the lambda may write; waitUntil repeats until it appears.
        waitUntil("the login screen started", () -> (started[0] = shadowOf(selection).getNextStartedActivity()) != null);
        // Android hands the extras to the next screen as a parcel.
        Parcel parcel = Parcel.obtain();
        // Writing the intent into a parcel and reading it back from position 0 puts the extras
        // through the marshalling a real start uses, so a field the parcelable drops shows up in
        // the comparison below.
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras hold an app class, so they are read back with the app's class loader.
        received.setExtrasClassLoader(RuntimeConfiguration.class.getClassLoader());

        Gson gson = CacheAdapter.getGson();
        String sent = gson.toJson((RuntimeConfiguration) started[0].getParcelableExtra(LoginActivity.EXTRA_RUNTIME_CONFIG));
        // Three sample values must be present in the JSON, so the equality below cannot pass
        // between two nearly empty configurations.
        assertTrue(sent, sent.contains("cloudinaryCredentials") && sent.contains("Keymanager") && sent.contains("VisibleInBoth"));
        assertEquals(sent, gson.toJson((RuntimeConfiguration) received.getParcelableExtra(LoginActivity.EXTRA_RUNTIME_CONFIG)));
        LoginActivity login = show(LoginActivity.class, received);
        assertTrue(texts(login).contains("Forgot password"));
    }

    @Test
    public void configurationServerRefusesAnotherApiKey() throws Exception {
        // The server from Screens is replaced by one seeded with another key in place of
        // booking-app-key, on the same port 18080; stopServer later stops this new one.
        server.stop();
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        server = new BookingServer(seed.replace("\"booking-app-key\"", "\"another-key\""));
        server.listen(18080);

        ProviderSelectionActivity selection = enterShortcut("demo");
        waitUntil("the refusal", () -> texts(selection).contains("HTTP 403"));
        // A refusal must end the flow there: no login screen started and no shortcut saved.
        assertNull(shadowOf(selection).getNextStartedActivity());
        assertNull(selection.getSecurePreferences().getString(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY, null));
    }

    @Test
    public void customerListPagesPastTheDeletedCustomers() {
        logIn(chooseProvider("demo"), "carla", "carla-secret");
        CustomerSelectionActivity selection = show(CustomerSelectionActivity.class, new Intent());
        ListView list = selection.findViewById(R.id.customer_selection_listView);
        SwipeRefreshLayout loading = selection.findViewById(R.id.customer_selection_swipeContainer);
        // A page counts as loaded once rows exist and the swipe container has stopped refreshing.
        waitUntil("the first page", () -> list.getCount() > 0 && !loading.isRefreshing());
        // Laid out, the short list asks for the next page at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitUntil("the next page", () -> !loading.isRefreshing());

        // Seven customers, one of them deleted: each of the other six shows once.
        Set<Integer> shown = new HashSet<>();
        // Ids go into a set, so a customer delivered on two pages would leave fewer ids than rows
        // and fail the second count.
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((Customer) list.getItemAtPosition(i)).getId());
        }
        assertEquals(6, list.getCount());
        assertEquals(6, shown.size());
        // 34 is the deleted customer and must be left out; 35 is inactive but must still be
        // listed.
        assertFalse(shown.contains(34));
        assertTrue("the inactive customer too", shown.contains(35));
    }

    @Test
    public void serverVersionsCompareNumberByNumber() {
        // 2.24.1719 already qualifies; 10.0.0 passes because parts compare as numbers, 10 above 2,
        // though as text "10" sorts before "2".
        assertTrue(versions("2.24.1719").canPatchCustomer());
        assertTrue(versions("2.25").canPatchCustomer());
        assertTrue(versions("10.0.0").canPatchCustomer());
        // 200 comes before 1719 and 9 before 24, though not as text.
        assertFalse(versions("2.24.200").canPatchCustomer());
        // 2.9.5000 loses at the second part, 9 against 24, so its large third part never counts.
        assertFalse(versions("2.9.5000").canGetReservationsWithChangesInLastXSeconds());
        // A missing part counts as 0.
        assertFalse(versions("2.24").canGetReservationsWithChangesInLastXSeconds());
        assertTrue(versions("2.24.131.0").canGetReservationsWithChangesInLastXSeconds());
    }

    @Test
    public void floatFieldRowShowsItsLabelAndTakesOnlyNumbersWithinItsBounds() {
        ProviderSelectionActivity activity = show(ProviderSelectionActivity.class, new Intent());
        CustomFieldView bounded = floatField(activity, ", \"minFloat\": 1, \"maxFloat\": 50, \"defaultContentsFloat\": 10");
        EditText boundedText = (EditText) bounded.getEditableViews().get(0);
        assertEquals("10.0", boundedText.getText().toString());
        // Each edit is judged on the whole new text: appending 5 gives 10.05, within bounds, and
        // is kept; a leading 9 would give 910.05, over 50, and x is no number, so both are refused
        // and 10.05 remains.
        boundedText.getText().append("5");
        boundedText.getText().insert(0, "9");
        boundedText.getText().append("x");
        assertEquals(10.05f, bounded.getValue().getValueFloat(), 0f);
        // The label's BBCode shows as formatted text with a link.
        Spanned label = (Spanned) bounded.getLabelView().getText();
        // The tags are gone from the plain text: [b] leaves a bold span over Load, characters 0 to
        // 4, and the url tag a link span over prices, characters 15 to 21.
        assertEquals("Load in t, see prices", label.toString());
        assertEquals(1, label.getSpans(0, 4, StyleSpan.class).length);
        assertEquals("http://localhost:18080/pages/prices", label.getSpans(15, 21, URLSpan.class)[0].getURL());

        // Without bounds any number goes, zero included.
        CustomFieldView unbounded = floatField(activity, "");
        EditText unboundedText = (EditText) unbounded.getEditableViews().get(0);
        assertEquals("0.0", unboundedText.getText().toString());
        unboundedText.getText().clear();
        // Typing one key at a time after clear makes the input check accept the empty text and the
        // partial texts 0 and 0. on the way to 0.5.
        for (char key : "0.5".toCharArray()) {
            unboundedText.getText().append(key);
        }
        assertEquals(0.5f, unbounded.getValue().getValueFloat(), 0f);
    }

    @Test
    public void eachCheckResultHasItsOwnMessage() {
        Context app = RuntimeEnvironment.getApplication();
        // The two postpone checks differ only in start and stop, and each must map to its own
        // text.
        assertEquals("The end cannot be moved later.", app.getString(Tools.getErrorStringRessourceIdForCheckResult(CheckResult.changeStopPostponeBeforeBegin)));
        assertEquals("The start cannot be moved later.", app.getString(Tools.getErrorStringRessourceIdForCheckResult(CheckResult.changeStartPostponeBeforeBegin)));
    }

    private static Versions versions(String cocosoft) {
        return new Gson().fromJson("{\"cocosoft\": \"" + cocosoft + "\"}", Versions.class);
    }

    /** A provider's float field, built as the booking form builds its rows. */
    private static CustomFieldView floatField(ProviderSelectionActivity activity, String bounds) {
        // A visible Float field number 2 with a BBCode label; bounds is spliced in before the
        // closing brace, so it must be empty or start with a comma.
        CustomField customField = new Gson().fromJson("{\"fieldNumber\": 2, \"label\": \"[b]Load[/b] in t, see [url=http://localhost:18080/pages/prices]prices[/url]\", \"type\": \"Float\", \"isVisible\": true"
                + bounds + "}", CustomField.class);
        CustomFieldView field = CustomFieldView.createFromCustomField(customField, null, activity);
        // getRow is called for the views it builds, which the tests read through getEditableViews
        // and getLabelView; the returned row is dropped.
        field.getRow(true, true);
        return field;
    }
}
