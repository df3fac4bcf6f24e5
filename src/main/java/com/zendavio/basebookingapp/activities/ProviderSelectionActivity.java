/*
 * Lets the user pick a provider by typing a shortcut or scanning a QR code, fetches that
 * provider's runtime configuration over the network, and passes it to LoginActivity. Startup waits
 * for both window focus and base initialization, then loads a shortcut saved by an earlier success
 * without user input. The saved shortcut, the scanner callback and the Go action all end in
 * loadProviderConfig, which queues one request. On success it saves the shortcut and starts
 * LoginActivity; on failure it deletes the saved shortcut and reports an error. Click handlers
 * toggle view visibility so one input mode shows at a time, and onCancelClicked restores the
 * starting layout.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.zxing.ResultPoint;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.GetRuntimeConfigurationRequest;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.SecurePreferences;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.util.List;

/**
 * Activity for provider selection. If the provider is selected then loads runtime configuration and starts LoginActivity.
 */
public class ProviderSelectionActivity extends AbstractWebserviceActivity {

    /**
     * Preferences key for the stored provider shortcut.
     */
    public static final String PROVIDER_SHORTCUT_KEY = "providerShortCut_key";

    /**
     * Views whose visibility is switched between the starting layout, text-input mode and scanner
     * mode.
     */
    private View textViewDesc;
    private View textInputLayout;
    private Button buttonTextInput;
    private CompoundBarcodeView barcodeScannerView;
    private CaptureManager capture;
    private View topLayout;
    private Button scanQRCodeButton;
    private Button cancelButton;

    /**
     * Set once tryStart passes its gate; after that, focus changes no longer call tryStart, so the
     * saved shortcut is auto-loaded at most once from the focus path.
     */
    private boolean hasTried;
    /**
     * Shadowed by the onWindowFocusChanged parameter; set only to true, on the first focus gain
     * before hasTried is set.
     */
    private boolean hasFocus = false;
    private boolean baseInitialized = false;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 12;


    /**
     * Registered with decodeSingle, so it fires for one scan. A non-empty result first restores
     * the starting layout and pauses the camera, then treats the scanned text as the provider
     * shortcut.
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Null or empty scan text is ignored, so the scanner stays visible.
            if (result.getText() != null && !result.getText().isEmpty()) {
                onCancelClicked(null);
                loadProviderConfig(result.getText());
            }
        }

        // Candidate result points are not used.
        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_provider_selection);

        textInputLayout = findViewById(R.id.provider_selection_layout_text_input);
        // Starting layout: text input and cancel hidden, description and scan button shown.
        textInputLayout.setVisibility(View.GONE);

        textViewDesc = findViewById(R.id.provider_selection_textView_desc);
        textViewDesc.setVisibility(View.VISIBLE);

        buttonTextInput = (Button) findViewById(R.id.provider_selection_button_text_input);

        topLayout = findViewById(R.id.provider_selection_top_layout);

        cancelButton = (Button) findViewById(R.id.provider_selection_button_cancel);
        cancelButton.setVisibility(View.GONE);

        // Set an editor action listener to catch keyboard action
        EditText et_shortcut = (EditText) findViewById(R.id.provider_selection_editText_shortcut);
        // The keyboard's Go action runs the same path as the Go button. Other actions return false
        // so the platform handles them.
        et_shortcut.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onTextInputGoClicked(null);
                    handled = true;
                }
                return handled;
            }
        });

        scanQRCodeButton = (Button) findViewById(R.id.provider_selection_button_scan_qr_code);
        scanQRCodeButton.setVisibility(View.VISIBLE);

        // Tints the button images with the button text colour.
        Tools.paintImageInView(buttonTextInput, getResources().getColor(R.color.button_text));
        Tools.paintImageInView(scanQRCodeButton, getResources().getColor(R.color.button_text));


        barcodeScannerView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // The capture manager is set up here, but the camera only starts when showBarcodeView
        // calls capture.onResume.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);

    }

    @Override
    protected void onBaseInitialized() {
        baseInitialized = true;

        // Focus and base initialization can arrive in either order, so both call tryStart and
        // whichever comes second passes the gate.
        tryStart();
    }

    private void tryStart() {
        // Both flags must be true before the secure preferences are read.
        if (hasFocus && baseInitialized) {
            hasTried = true;

            SecurePreferences sp = getSecurePreferences();
            String shortcut = sp.getString(PROVIDER_SHORTCUT_KEY, null);
            // With no saved shortcut nothing loads and the selection screen stays.
            if (shortcut != null) {
                loadProviderConfig(shortcut);
            }
        }
    }

    /**
     * event handler method which loads the runtime configuration of the given provider
     *
     * @param shortcut the shortcut of the provider
     */
    public void loadProviderConfig(final String shortcut) {
        // The dialog is hidden on error or on an empty API key; on success the activity finishes.
        showProgressDialog(getString(R.string.provider_selection_loading_dialog_message));
        String baseUrl = getString(R.string.config_url);
        // Appends a slash only if missing, so a base of "config" and shortcut "abc" gives
        // "config/abc".
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }
        String url = baseUrl + shortcut;

        final String apiKey = getString(R.string.api_key);
        // An empty API key aborts before any request is queued.
        if (apiKey.length() == 0) {
            hideProgressDialog();
            showError("Error! No api key specified!");
            return;
        }

        GetRuntimeConfigurationRequest getRuntimeConfigurationRequest =
                new GetRuntimeConfigurationRequest(apiKey, url, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgressDialog();

                        // delete shortcut (probably wrong)
                        SecurePreferences sp = getSecurePreferences();
                        // Any error clears the saved shortcut, so the next start does not
                        // auto-load the same failing one.
                        sp.edit().remove(PROVIDER_SHORTCUT_KEY).apply();

                        // Only an HTTP 404 gets the provider-not-found message. Other statuses,
                        // and errors with no network response, go to the shared onError handling.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 404) {
                            // provider not found
                            showError(getString(R.string.provider_selection_error_provider_not_found));
                        } else {

                            RequestError requestError = new RequestError();
                            requestError.setVolleyError(error);
                            onError(requestError);
                        }

                    }
                }) {
                    // Overriding deliverResponse means the shortcut is saved only after a
                    // configuration was delivered.
                    @Override
                    protected void deliverResponse(RuntimeConfiguration response) {
                        // save shortcut for further use (automatically load configuration next time)
                        SecurePreferences sp = getSecurePreferences();
                        sp.edit().putString(PROVIDER_SHORTCUT_KEY, shortcut).apply();

                        onInitialized(response);
                    }
                };

        addRequestToQueue(getRuntimeConfigurationRequest);
    }

    private void onInitialized(RuntimeConfiguration configuration) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The cast requires the RuntimeConfiguration object to be Parcelable at runtime;
        // LoginActivity reads it under the "runtime_config" key.
        intent.putExtra("runtime_config", (Parcelable) configuration);
        startActivity(intent);
        useNextTransition();
        // Finishing removes this screen, so Back from LoginActivity does not return here.
        finish();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus gain before a try counts; later gains are ignored.
        if (hasFocus && !hasTried) {
            this.hasFocus = true;
            tryStart();
        }
    }

    /**
     * event handler method for the scan qr code button
     *
     * @param view button
     */
    public void onScanQRCodeClicked(View view) {
        setLastUIAction("onScanQRCodeClicked");
        // When the permission is missing, the scanner opens later from onRequestPermissionsResult
        // instead of here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);

        } else {
            showBarcodeView();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // One permission was requested, so exactly one grant is expected. A denial, or an
            // empty result when the request is interrupted, shows a snackbar whose action opens
            // the app's settings.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showBarcodeView();
            } else {
                showError(R.string.provider_selection_camera_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable token) {
                        openInstalledAppDetails();
                    }
                });
            }
        }
    }

    /**
     * Switches to scanner mode: hides the scan button and top layout, arms a single decode, starts
     * the camera and shows cancel.
     */
    private void showBarcodeView() {
        try {
            scanQRCodeButton.setVisibility(View.GONE);
            barcodeScannerView.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.GONE);
            barcodeScannerView.decodeSingle(callback);
            // Starts the camera preview; onCancelClicked and onPause stop it again.
            capture.onResume();
            cancelButton.setVisibility(View.VISIBLE);
            barcodeScannerView.setStatusText(getString(R.string.provider_selection_qr_code_window_message));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pauses the camera together with the activity.
            capture.onPause();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            capture.onDestroy();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Lets the capture manager store its state; it reads it back through
            // initializeFromIntent in onCreate.
            capture.onSaveInstanceState(outState);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // A hidden scan button means scanner or text-input mode, so Back returns to the starting
        // layout instead of leaving.
        if (scanQRCodeButton.getVisibility() != View.VISIBLE) {
            onCancelClicked(null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * event handler method of button text input
     *
     * @param view source view
     */
    public void onTextInputClicked(View view) {
        setLastUIAction("onTextInputClicked");
        // Text-input mode: the input layout and cancel button replace the two choice buttons.
        textInputLayout.setVisibility(View.VISIBLE);
        scanQRCodeButton.setVisibility(View.GONE);
        buttonTextInput.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * event handler method of button text input go
     *
     * @param view the button
     */
    public void onTextInputGoClicked(View view) {
        setLastUIAction("onTextInputGoClicked");

        EditText et_shortcut = (EditText) findViewById(R.id.provider_selection_editText_shortcut);
        String shortcut = et_shortcut.getText().toString();
        // Only an empty string is rejected; the text is not trimmed, so whitespace is sent as a
        // shortcut.
        if (shortcut.isEmpty()) {
            showError(R.string.provider_selection_error_no_provider_shortcut_given);
        } else {
            loadProviderConfig(shortcut);
        }
    }


    /**
     * event handler method for cancel action
     *
     * @param view view/button
     */
    public void onCancelClicked(View view) {
        try {
            setLastUIAction("onCancelClicked");
            scanQRCodeButton.setVisibility(View.VISIBLE);
            buttonTextInput.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the scanner's place in the layout.
            barcodeScannerView.setVisibility(View.INVISIBLE);
            // Stops the camera; this also runs from the scan callback before loading the
            // configuration.
            capture.onPause();
            topLayout.setVisibility(View.VISIBLE);
            textInputLayout.setVisibility(View.GONE);
            textViewDesc.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        } catch (Exception ex) {
        }
    }

}
