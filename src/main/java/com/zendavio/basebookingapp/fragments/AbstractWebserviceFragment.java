/*
 * Gives fragments the same helper calls as their hosting activity. Most methods cast getActivity()
 * to AbstractWebserviceActivity and forward the call unchanged. State such as the selected
 * customer, the reservations, the request queue and the configuration therefore lives in the
 * activity, and every fragment of that activity sees it alike. Subclasses supply getMenuItemId and
 * may override onCustomerSelected. The helpers only work while the fragment is attached: otherwise
 * getParent() returns null and the forwarded call throws.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.Spinner;

import com.android.volley.Request;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Base of all fragments. The helpers hand on to the hosting AbstractWebserviceActivity, and a
 * MainActivity host is told on resume that this fragment is the active one.
 */
public abstract class AbstractWebserviceFragment extends Fragment {

    /**
     * The platform recreates fragments through a public no-argument constructor, so subclasses
     * need one too.
     */
    public AbstractWebserviceFragment() {
    }

    /**
     * Back stack name and fragment tag.
     */
    public String getName() {
        // ContactFragment overrides this with a fixed string.
        return getClass().getSimpleName();
    }

    /**
     * ID of the navigation menu item that is checked while this fragment is active.
     */
    public abstract int getMenuItemId();

    public AbstractWebserviceActivity getParent() {
        // The cast throws ClassCastException under any other activity type, and the result is null
        // while the fragment is detached.
        return (AbstractWebserviceActivity) getActivity();
    }

    @Override
    public void onResume() {
        // The platform requires the super call before the fragment's own work.
        super.onResume();
        // Also runs when a back stack pop shows this fragment again.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setActiveFragment(this);
        }
    }

    /**
     * Hook for subclasses; the base ignores the customer.
     */
    public void onCustomerSelected(Customer customer) {
        // no op
    }

    public Customer getSelectedCustomer() {
        // The selection lives in the activity, so every fragment of the same activity reads the
        // same customer.
        return getParent().getSelectedCustomer();
    }

    public boolean setSelectedCustomer(Customer customer) {
        // Returns whatever the activity reports for the change.
        return getParent().setSelectedCustomer(customer);
    }

    public void setLoading(boolean loading) {
        getParent().setLoading(loading);
    }

    public void addRequestToQueue(Request<?> request) {
        // Queued in the activity; this class holds no request of its own.
        getParent().addRequestToQueue(request);
    }

    public void addEditableView(View view) {
        getParent().addEditableView(view);
    }

    public ArrayList<Reservation> getReservations() {
        // The set, add, remove and sort helpers below all act through the activity, which keeps
        // the reservation state.
        return getParent().getReservations();
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        getParent().setReservations(reservations);
    }

    public void addReservation(Reservation reservation) {
        getParent().addReservation(reservation);
    }

    public void removeReservation(Reservation reservation) {
        getParent().removeReservation(reservation);
    }

    public void sortReservations() {
        getParent().sortReservations();
    }

    public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer locationId) {
        // locationId is passed through as given, null included.
        return getParent().createGeoFencePolygonOptionsForLocation(locationId);
    }

    public void enrichCrashlytics(String key, Object value) {
        getParent().enrichCrashlytics(key, value);
    }

    public String formatDateOnly(Date date) {
        // The Date and Joda DateTime overloads both go to the activity's formatters.
        return getParent().formatDateOnly(date);
    }

    public String formatDateOnly(DateTime dateTime) {
        return getParent().formatDateOnly(dateTime);
    }

    public String formatRelativeDateTimeSpan(Date date) {
        return getParent().formatRelativeDateTimeSpan(date);
    }

    public CustomerSelectionMode getCustomerSelectionMode() {
        return getParent().getCustomerSelectionMode();
    }

    public ArrayList<Layer> getLayers() {
        return getParent().getLayers();
    }

    public MapLayout getMapLayout() {
        return getParent().getMapLayout();
    }

    public Profile getProfile() {
        return getParent().getProfile();
    }

    public ProviderConfiguration getProviderConfiguration() {
        return getParent().getProviderConfiguration();
    }

    public RequestParameter getRequestParameter() {
        return getParent().getRequestParameter();
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        // Configuration getters return the activity's objects; ContactFragment reads its logo url
        // and mail address through this one.
        return getParent().getRuntimeConfiguration();
    }

    public int getStatusBarHeight() {
        return getParent().getStatusBarHeight();
    }

    public boolean hasLocationPermission() {
        return getParent().hasLocationPermission();
    }

    public boolean isDarkTheme() {
        return getParent().isDarkTheme();
    }

    public boolean isFreeFloatingOnly() {
        return getParent().isFreeFloatingOnly();
    }

    public void loadGeoFence(Integer locationId) {
        getParent().loadGeoFence(locationId);
    }

    public void loadGeoFences(HashSet<Integer> locationIds) {
        // The set is handed over as is for the activity to load in one call.
        getParent().loadGeoFences(locationIds);
    }

    public void log(String message) {
        getParent().log(message);
    }

    public void setLastUIAction(String action) {
        // ContactFragment sets this before each tap action it forwards.
        getParent().setLastUIAction(action);
    }

    public void logEvent(String category, String action, ClusterItem clusterItem, int distance) {
        getParent().logEvent(category, action, clusterItem, distance);
    }

    public void logEvent(String category, String action, String label, Pair<String, String>... addValues) {
        // The varargs array of string pairs is forwarded as the same array.
        getParent().logEvent(category, action, label, addValues);
    }

    public void onCallcenterButtonClicked() {
        // ContactFragment's phone row reaches the activity's call center handling through here.
        getParent().onCallcenterButtonClicked();
    }

    public void onError(RequestError requestError) {
        getParent().onError(requestError);
    }

    public void openInstalledAppDetails() {
        getParent().openInstalledAppDetails();
    }

    public void paintIconInFAB(View view) {
        getParent().paintIconInFAB(view);
    }

    public void paintIconInView(View view) {
        getParent().paintIconInView(view);
    }

    public void setupCustomerSpinner(Spinner customerSpinner, boolean inToolbar, boolean includeAllCustomersCustomer) {
        getParent().setupCustomerSpinner(customerSpinner, inToolbar, includeAllCustomersCustomer);
    }

    public void showCustomerSelectionActivity(boolean useNextTransition) {
        getParent().showCustomerSelectionActivity(useNextTransition);
    }

    public void showReservationDetails(Reservation item, boolean justCreated, boolean startDirect, int requestId, boolean finish) {
        getParent().showReservationDetails(item, justCreated, startDirect, requestId, finish);
    }

    public void showError(int messageResId) {
        // Four overloads: a resource id or a plain string, each with or without an action label
        // and click listener.
        getParent().showError(messageResId);
    }

    public void showError(String message) {
        getParent().showError(message);
    }

    public void showError(int messageResId, int actionMessageResId, SnackBar.OnMessageClickListener onMessageClickListener) {
        getParent().showError(messageResId, actionMessageResId, onMessageClickListener);
    }

    public void showError(String message, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        getParent().showError(message, actionMessage, onMessageClickListener);
    }

    public void showInfo(int messageResId) {
        getParent().showInfo(messageResId);
    }

    public void showProgressDialog(int stringResource) {
        // Resource and string overloads reach the activity's single pair of show and hide methods.
        getParent().showProgressDialog(stringResource);
    }

    public void showProgressDialog(String message) {
        getParent().showProgressDialog(message);
    }

    public void hideProgressDialog() {
        getParent().hideProgressDialog();
    }

    public void startDirectionsViaIntent(LatLng target, AbstractWebserviceActivity.DirectionsMode mode) {
        // The mode is the activity's own DirectionsMode enum, passed through unchanged.
        getParent().startDirectionsViaIntent(target, mode);
    }

    public void useBackTransition() {
        // WebViewActivity calls useBackTransition after super.onBackPressed; these helpers reach
        // the same activity methods from a fragment.
        getParent().useBackTransition();
    }

    public void useNextTransition() {
        getParent().useNextTransition();
    }

    public void useSlideUpTransition() {
        getParent().useSlideUpTransition();
    }
}
