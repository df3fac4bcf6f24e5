/*
 * Keeps the activity fed with fused location fixes and uses the latest fix to decide whether an
 * action may go ahead, based on the distance to a device. Once location permission is granted,
 * buildGoogleApiClient creates and connects a Play Services client. onConnected then requests
 * high-accuracy updates, and each fix is stored in currentLocation before it is passed to the
 * subclass through onUpdateLocation. onStop removes the updates, and
 * startListeningForLocationUpdates rebuilds the client to resume them. doDistanceCheck reads a
 * per-device-type configuration and walks four cases in a fixed order; every path ends in
 * onDistanceCheckSuccessful or onDistanceCheckFailed, either directly or after a button press.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.DistanceCheckConfig;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.enums.DeviceType;

import java.text.MessageFormat;

// Abstract activity which provides location updates
public abstract class AbstractLocationListenerActivity extends AbstractWebserviceActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    /**
     * Constants
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 6000;
    /**
     * Together with the 6-second interval above, this caps delivery so that no two fixes arrive
     * less than 3 seconds apart; createLocationRequest applies both values.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3000;

    /**
     * Replaced on every buildGoogleApiClient call and disconnected in onDestroy; the start and
     * stop calls always use whichever client is current.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built in createLocationRequest before connect() is called, so it is non-null by the time
     * onConnected requests updates.
     */
    private LocationRequest mLocationRequest;
    /**
     * Set when updates are requested and cleared when they are removed. It records the request,
     * not a confirmed subscription. startListeningForLocationUpdates checks it to avoid rebuilding
     * the client while updates are active.
     */
    private boolean listeningForLocationUpdates = false;
    /**
     * Holds the latest fix from onLocationChanged and stays null until the first one arrives. It
     * is not cleared when updates stop, so doDistanceCheck may work with an older position.
     */
    private Location currentLocation;

    /**
     * Returns the last stored fix, or null before any update; doDistanceCheck treats null as the
     * PositionUnknown case.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    // Starts the device's system settings for location service
    public void openLocationSettings() {
        // Opens the system location-source screen; the distance-check dialog and snackbar lead
        // here for every case except a missing permission.
        Intent intent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Delegates to Tools; doDistanceCheck uses the result for the LocationServiceOff case.
     */
    public boolean isLocationEnabled() {
        return Tools.isLocationEnabled(this);
    }

    /**
     * Creates a GoogleApiClient instance
     */
    protected synchronized void buildGoogleApiClient() {
        // Each call creates and connects a new client; the one it replaces is disconnected. The
        // location request is built before connect() so it is set by the time onConnected starts
        // updates.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // The activity itself receives connection results and failures, so the onConnected
        // callback below is what actually starts the update requests.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API)
                .build();
        createLocationRequest();

        mGoogleApiClient.connect();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permission is requested at creation. Updates begin only after
        // onLocationPermissionGranted builds the client, so no fixes arrive before that.
        super.onCreate(savedInstanceState);
        // request the location permission
        requestLocationPermission();
    }

    @Override
    public void onLocationPermissionGranted() {
        // Starts the chain of connect, then onConnected, then startLocationUpdates;
        // startListeningForLocationUpdates also calls this method to restart updates.
        buildGoogleApiClient();
    }

    /**
     * Sets up the location request with high accuracy and the update
     * intervals defined above.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Every request made by startLocationUpdates uses this high-accuracy priority with the 6 s
        // and 3 s intervals.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Called when new locations are detected
     */
    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the subclass callback runs, so getCurrentLocation already
        // returns the new fix inside onUpdateLocation.
        this.currentLocation = location;
        onUpdateLocation(location);
    }

    /**
     * Callback which is to be called on new location detected
     *
     * @param location
     */
    protected abstract void onUpdateLocation(Location location);

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        // The flag is set before the request is made, so it reads true even if the request itself
        // does not take effect.
        listeningForLocationUpdates = true;
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this);

    }

    /**
     * @return true if currently listening for location updates
     */
    public boolean isListeningForLocationUpdates() {
        return listeningForLocationUpdates;
    }

    public void startListeningForLocationUpdates() {
        // Restarts only when no updates are recorded as active and permission is held. It does so
        // by rebuilding the client, which disconnects the old one. For example, after onStop has
        // cleared the flag, a call here builds and connects a new client, and that client's
        // onConnected requests updates again.
        if (!isListeningForLocationUpdates() && hasLocationPermission()) {
            onLocationPermissionGranted();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Updates stop on every onStop while the client stays connected, and onStart does not
        // restart them; they resume only through startListeningForLocationUpdates.
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is null when permission was never granted, because it is built only from
        // onLocationPermissionGranted.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Stops location updates of google api client
     */
    protected void stopLocationUpdates() {
        // The flag is cleared first, so it reads false whatever the removal call does.
        listeningForLocationUpdates = false;
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    this);
        } catch (Exception e) {
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Each successful connection requests updates with mLocationRequest, which
        // buildGoogleApiClient set before connecting.
        startLocationUpdates();
    }

    /**
     * Runs when the GoogleApiClient object temporarily loses its connection.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Runs when the GoogleApiClient object fails to connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Callback called when distance check failed.
     */
    public void onDistanceCheckFailed() {
        // The default reaction only logs. Subclasses can override this public method to cancel or
        // continue the action that was being checked.
        log("DistanceCheck Failed");
    }

    /**
     * Callback called when distance check successful.
     */
    public void onDistanceCheckSuccessful() {
        // Also reached from the question dialog's Yes button, where the user accepts the failed
        // case.
        log("DistanceCheck successful");
    }

    /**
     * Checks the user's current location against the deviceLocation of another entity by the given deviceType of this entity.
     * The maximum distance is determined by the configuration.
     * If location check fails, the configured action is done (deny action or showing a question dialog)
     *
     * @param deviceType
     * @param deviceLocation
     */
    public void doDistanceCheck(DeviceType deviceType, LatLng deviceLocation) {
        // determine distance check configuration for selected deviceType
        DistanceCheckConfig dCConfig = getRuntimeConfiguration().getReservationConfiguration().getDistanceCheckConfigForDeviceType(deviceType);
        // With no configuration for the device type there is nothing to check, so the action is
        // allowed at once.
        if (dCConfig == null) {
            onDistanceCheckSuccessful();
        } else {
            // Check Permission
            DistanceCheckConfig.Consequence consequence = dCConfig
                    .getConsequenceForCase(DistanceCheckConfig.Case.PermissionMissing);
            // Like the later cases, a missing permission counts only when its case has a
            // consequence other than None. -1 is passed as the real distance for every case except
            // PositionKnownButTooFarAway. Only that case shows it.
            if (consequence != null && consequence != DistanceCheckConfig.Consequence.None
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Only ACCESS_FINE_LOCATION is checked, so holding only the coarse location
                // permission still counts as missing.
                interpretDistanceCheckFailed(deviceType, DistanceCheckConfig.Case.PermissionMissing,
                        consequence, dCConfig.getMaxDistance(), -1);
            } else {
                // Check location service
                consequence = dCConfig
                        .getConsequenceForCase(DistanceCheckConfig.Case.LocationServiceOff);
                if (consequence != null && consequence != DistanceCheckConfig.Consequence.None
                        && !isLocationEnabled()) {
                    interpretDistanceCheckFailed(deviceType, DistanceCheckConfig.Case.LocationServiceOff,
                            consequence, dCConfig.getMaxDistance(), -1);
                    return;
                }

                // Is current position known?
                consequence = dCConfig
                        .getConsequenceForCase(DistanceCheckConfig.Case.PositionUnknown);
                // The fix is read once and reused by the distance step below, so both steps see
                // the same position.
                Location currentLocation = getCurrentLocation();
                if (consequence != null && consequence != DistanceCheckConfig.Consequence.None
                        && currentLocation == null) {
                    interpretDistanceCheckFailed(deviceType, DistanceCheckConfig.Case.PositionUnknown,
                            consequence, dCConfig.getMaxDistance(), -1);
                    return;
                }

                // Is location close enough
                consequence = dCConfig
                        .getConsequenceForCase(DistanceCheckConfig.Case.PositionKnownButTooFarAway);
                // If the position is unknown but PositionUnknown has no consequence, this step is
                // skipped as well, and the check succeeds without any distance being computed.
                if (consequence != null && consequence != DistanceCheckConfig.Consequence.None
                        && currentLocation != null) {
                    // Determine distance between current location and deviceLocation
                    Location deviceL = new Location("");
                    // Wraps the device's LatLng in a Location so that distanceTo can be used
                    // against the current fix.
                    deviceL.setLatitude(deviceLocation.latitude);
                    deviceL.setLongitude(deviceLocation.longitude);

                    // distanceTo returns metres, and the result is compared directly with
                    // getMaxDistance. For example, with a maximum of 1000, a fix 1523.7 m away
                    // fails and passes 1523 as the real distance after truncation. A fix exactly
                    // 1000.0 m away still passes, because the test is strictly greater.
                    float distance = currentLocation.distanceTo(deviceL);
                    log("Distance: " + distance);

                    if (distance > dCConfig.getMaxDistance()) {
                        interpretDistanceCheckFailed(deviceType,
                                DistanceCheckConfig.Case.PositionKnownButTooFarAway, consequence,
                                dCConfig.getMaxDistance(),
                                (int) distance);
                        return;
                    }
                }
                onDistanceCheckSuccessful();
            }
        }


    }

    private void interpretDistanceCheckFailed(DeviceType deviceType, DistanceCheckConfig.Case caze,
                                              DistanceCheckConfig.Consequence consequence, int maxDistance, int realDistance) {
        // Deny shows a snackbar and fails at once. Any other consequence that reaches here asks
        // the user through a dialog; callers never pass None or null.
        if (consequence == DistanceCheckConfig.Consequence.Deny) {
            showDistanceCheckDenialMessage(deviceType, caze, maxDistance, realDistance);
        } else {
            showDistanceCheckQuestionDialog(deviceType, caze, maxDistance, realDistance);
        }
    }

    private void showDistanceCheckQuestionDialog(DeviceType deviceType, final DistanceCheckConfig.Case caze, int maxDistance, int realDistance) {
        String title = null;
        String message = null;
        String settingsText = null;
        // Formatted once for all cases. Every message template takes this value as argument {0},
        // and the too-far templates also take the real distance as {1}.
        String maxDistanceString = Tools.formatMileage(this, maxDistance);
        // Keymanager devices get their own title and message texts; every other device type uses
        // the standalone texts.
        switch (caze) {
            case LocationServiceOff:
                if (deviceType == DeviceType.Keymanager) {
                    title = getString(R.string.distance_check_location_service_off_question_title_keymanager);
                    message = MessageFormat.format(getString(R.string.distance_check_location_service_off_question_message_keymanager),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                } else {
                    title = getString(R.string.distance_check_location_service_off_question_title_standalone);
                    message = MessageFormat.format(getString(R.string.distance_check_location_service_off_question_message_standalone),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                }
                break;
            case PermissionMissing:
                if (deviceType == DeviceType.Keymanager) {
                    title = getString(R.string.distance_check_permission_missing_question_title_keymanager);
                    message = MessageFormat.format(getString(R.string.distance_check_permission_missing_question_message_keymanager),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                } else {
                    title = getString(R.string.distance_check_permission_missing_question_title_standalone);
                    message = MessageFormat.format(getString(R.string.distance_check_permission_missing_question_message_standalone),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                }
                break;
            case PositionUnknown:
                if (deviceType == DeviceType.Keymanager) {
                    title = getString(R.string.distance_check_position_unknown_question_title_keymanager);
                    message = MessageFormat.format(getString(R.string.distance_check_position_unknown_question_message_keymanager),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                } else {
                    title = getString(R.string.distance_check_position_unknown_question_title_standalone);
                    message = MessageFormat.format(getString(R.string.distance_check_position_unknown_question_message_standalone),
                            maxDistanceString);
                    settingsText = getString(R.string.general_settings);
                }
                break;
            // No settings text is set in this case, so the too-far dialog has no neutral button
            // and the user can only accept or decline.
            case PositionKnownButTooFarAway:
                String realDistanceString = Tools.formatMileage(this, realDistance);
                if (deviceType == DeviceType.Keymanager) {
                    title = getString(R.string.distance_check_position_known_too_far_away_question_title_keymanager);
                    message = MessageFormat.format(getString(R.string.distance_check_position_known_too_far_away_question_message_keymanager),
                            maxDistanceString, realDistanceString);
                } else {
                    title = getString(R.string.distance_check_position_known_too_far_away_question_title_standalone);
                    message = MessageFormat.format(getString(R.string.distance_check_position_known_too_far_away_question_message_standalone),
                            maxDistanceString, realDistanceString);
                }
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());

        // set title
        builder.setTitle(title)
                .setMessage(message);

        // Yes overrides the failed case and reports success, which lets the user proceed anyway.
        builder.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDistanceCheckSuccessful();
                dialog.dismiss();
            }
        });
        if (settingsText != null) {
            // Opening settings still reports failure, so the checked action does not go ahead, and
            // the check is not re-run from here.
            builder.setNeutralButton(settingsText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onDistanceCheckSettingsClicked(caze);
                    onDistanceCheckFailed();
                    dialog.dismiss();
                }
            });
        }
        builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining reports failure without any further action.
                onDistanceCheckFailed();
                dialog.dismiss();
            }
        });

        // create alert dialog
        AlertDialog alert = builder.create();

        // show it
        alert.show();
    }

    private void showDistanceCheckDenialMessage(DeviceType deviceType, final DistanceCheckConfig.Case caze, int maxDistance, int realDistance) {
        String message = null;
        String openButton = null;
        // The denial texts use the same argument layout as the question dialog: the maximum as
        // {0}, and the real distance as {1} only for the too-far case.
        String maxDistanceString = Tools.formatMileage(this, maxDistance);
        switch (caze) {
            case LocationServiceOff:
                if (deviceType == DeviceType.Keymanager) {
                    message = MessageFormat.format(getString(R.string.distance_check_location_service_off_deny_message_keymanager),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                } else {
                    message = MessageFormat.format(getString(R.string.distance_check_location_service_off_deny_message_standalone),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                }
                break;
            case PermissionMissing:
                if (deviceType == DeviceType.Keymanager) {
                    message = MessageFormat.format(getString(R.string.distance_check_permission_missing_deny_message_keymanager),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                } else {
                    message = MessageFormat.format(getString(R.string.distance_check_permission_missing_deny_message_standalone),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                }
                break;
            case PositionUnknown:
                if (deviceType == DeviceType.Keymanager) {
                    message = MessageFormat.format(getString(R.string.distance_check_position_unknown_deny_message_keymanager),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                } else {
                    message = MessageFormat.format(getString(R.string.distance_check_position_unknown_deny_message_standalone),
                            maxDistanceString);
                    openButton = getString(R.string.general_settings);
                }
                break;
            case PositionKnownButTooFarAway:
                String realDistanceString = Tools.formatMileage(this, realDistance);
                if (deviceType == DeviceType.Keymanager) {
                    message = MessageFormat.format(getString(R.string.distance_check_position_known_too_far_away_deny_message_keymanager),
                            maxDistanceString, realDistanceString);
                } else {
                    message = MessageFormat.format(getString(R.string.distance_check_position_known_too_far_away_deny_message_standalone),
                            maxDistanceString, realDistanceString);
                }
                break;
        }

        // The first three cases get a snackbar with a settings action. The too-far case leaves
        // openButton null and gets a plain error.
        if (openButton != null)
            showError(message, openButton, new SnackBar.OnMessageClickListener() {

                @Override
                public void onMessageClick(Parcelable token) {
                    onDistanceCheckSettingsClicked(caze);
                }
            });
        else
            showError(message);
        // Failure is reported right after the message is shown, without waiting for the settings
        // action, so a denial always ends the check as failed.
        onDistanceCheckFailed();
    }

    private void onDistanceCheckSettingsClicked(DistanceCheckConfig.Case caze) {
        // A missing permission leads to openInstalledAppDetails; every other case opens the
        // location settings.
        if (caze == DistanceCheckConfig.Case.PermissionMissing) {
            openInstalledAppDetails();
        } else
            openLocationSettings();
    }

}
