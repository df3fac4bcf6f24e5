/*
 * Robolectric tests walk the first screens: the launcher must be the provider selection screen,
 * and a provider chosen by typed short name or by a scanned QR code leads to the login screen.
 * Helpers inherited from Screens start activities, read their visible texts, click and wait.
 * launch resolves the launcher the way the home screen does, while scannerCallback and
 * decodedQrCode let a test feed the scanner a real zxing result without a camera frame. A chosen
 * provider is expected to survive a new launch, and an unknown one leaves the screen in place
 * without being stored.
 */
package com.zendavio.basebookingapp.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.basebookingapp.activities.LoginActivity;
import com.zendavio.basebookingapp.activities.ProviderSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the launcher screen and choosing a provider by short name or QR code.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest extends Screens {

    @Test
    public void launcherShowsTheProviderChoiceAndAShortNameOpensTheLogin() {
        // Goes through the package manager's launch intent, so the test fails if the manifest
        // names another launcher.
        Activity launcher = launch();
        assertTrue(launcher instanceof ProviderSelectionActivity);
        String shown = texts(launcher);
        // The texts are the assertion message, so a failure shows what the screen did display.
        assertTrue(shown, shown.contains("Scan QR code") && shown.contains("Enter short name"));

        LoginActivity login = chooseProvider("demo");
        assertTrue(texts(login).contains("Register"));
    }

    @Test
    public void scannedQrCodeChoosesTheProvider() throws Exception {
        // Robolectric reports no cameras unless one is registered; a back-facing camera at id 0
        // gives the scanner a device to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ProviderSelectionActivity selection = show(ProviderSelectionActivity.class, new Intent());
        clickText(selection, "Scan QR code");
        // The permission is granted in the shadow application before the result is delivered by
        // hand, so later permission checks by the screen agree with that result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        selection.onRequestPermissionsResult(ProviderSelectionActivity.CAMERA_PERMISSION_REQUEST,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil("the scanner", () -> texts(selection).contains("Point the camera at the provider QR code."));

        // The raw image argument is null because no camera picture exists; the screen gets only
        // the decoded result.
        scannerCallback(selection).barcodeResult(new BarcodeResult(decodedQrCode("city"), null));

        LoginActivity login = next(selection, LoginActivity.class);
        assertTrue(texts(login).contains("Change provider"));
    }

    @Test
    public void storedShortNameIsLoadedAtTheNextStart() {
        // Choosing a provider is expected to store its short name, so the second launch skips the
        // selection step.
        chooseProvider("city");
        Activity again = launch();
        LoginActivity login = next(again, LoginActivity.class);
        assertTrue(texts(login).contains("Change provider"));
    }

    @Test
    public void emptyOrUnknownShortNameAndRefusedCameraAreReported() {
        ProviderSelectionActivity selection = show(ProviderSelectionActivity.class, new Intent());
        clickText(selection, "Enter short name");
        clickText(selection, "Go");
        assertTrue(texts(selection).contains("Please enter a provider code."));

        type(selection, R.id.provider_selection_editText_shortcut, "nowhere");
        clickText(selection, "Go");
        waitUntil("the unknown provider", () -> texts(selection).contains("Provider not found."));
        // An unknown short name must neither open another screen nor be written to the secure
        // preferences.
        assertNull(shadowOf(selection).getNextStartedActivity());
        assertFalse(selection.getSecurePreferences().contains(ProviderSelectionActivity.PROVIDER_SHORTCUT_KEY));

        clickText(selection, "Cancel");
        clickText(selection, "Scan QR code");
        // Delivers a denial directly, as the system would after the user refuses the camera.
        selection.onRequestPermissionsResult(ProviderSelectionActivity.CAMERA_PERMISSION_REQUEST,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        waitUntil("the refused camera", () -> texts(selection).contains("The app may not use the camera."));
    }

    /** Starts the activity that the manifest names as launcher, as the home screen does. */
    private static Activity launch() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        try {
            // A missing class becomes an AssertionError, so callers need no checked exception.
            return show(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The callback that the screen handed the real scanner view with decodeSingle. */
    private static BarcodeCallback scannerCallback(ProviderSelectionActivity selection) {
        // Reads the private callback field by reflection; calling it stands in for a successful
        // camera decode.
        return field(((CompoundBarcodeView) selection.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(), "callback");
    }

    /** Draws a QR code of the text and lets zxing read it back, as the scanner does with a camera picture. */
    private static com.google.zxing.Result decodedQrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Rows are stored one after another: in a 200-wide matrix, module x=3, y=2 lands
                // at index 2*200+3 = 403; set modules become opaque black, the rest opaque white.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels);
        com.google.zxing.Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        // Checks the round trip, so a failure here points at this helper rather than at the
        // screen.
        assertEquals(text, result.getText());
        return result;
    }
}
