/*
 * Hosts a DriveFragment built from the reservation in the launching Intent and forwards the base
 * activity's location, permission, geofence, question and distance-check callbacks to it. A
 * received location also counts as granted permission for the fragment. The back press goes to the
 * fragment first and falls through to the default handling only when the fragment returns false.
 */
package com.zendavio.basebookingapp.activities;

import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.DriveFragment;
import com.zendavio.cocosoftrestapi.entities.Reservation;

public class DriveActivity extends AbstractLocationListenerActivity {

    public static String EXTRA_RESERVATION = "reservation";

    private Reservation reservation;

    private DriveFragment driveFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);

        // The reservation must be supplied as a serializable extra; its id is read immediately.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        enrichCrashlytics("lastUsedReservationId", reservation.getId());

        driveFragment = DriveFragment.newInstance(reservation);
        FragmentManager fragmentManager = getFragmentManager();

        // replace rather than add keeps a single fragment in the container.
        fragmentManager.beginTransaction().replace(R.id.drive_main, driveFragment).commit();
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected void onUpdateLocation(Location location) {
        // Location updates may come before onCreate has built the fragment, so they are skipped
        // until it exists.
        if(driveFragment != null) {
            driveFragment.onUpdateLocation(location);
            // receiving a location means the location permission is available
            driveFragment.onLocationPermissionGranted();
        }
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        if(driveFragment != null) {
            driveFragment.onGeoFencesReady();
        }
    }

    @Override
    public void onDistanceCheckFailed() {
        super.onDistanceCheckFailed();
    }

    @Override
    public void onQuestionsAnswered() {
        super.onQuestionsAnswered();
        // Unlike the location and geofence callbacks, this one and the distance-check callback use
        // the fragment without a null check.
        driveFragment.onQuestionsAnswered();
    }

    @Override
    public void onDistanceCheckSuccessful() {
        super.onDistanceCheckSuccessful();
        driveFragment.onDistanceCheckSuccessful();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity's default back runs only when the fragment
        // returns false.
        if(!driveFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        if(driveFragment != null) {
            driveFragment.onLocationPermissionGranted();
        }
    }
}
