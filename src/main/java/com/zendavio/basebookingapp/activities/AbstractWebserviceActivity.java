/*
 * Provides the base activity that screens extend for theming, cached app state, web-service calls,
 * user messages and analytics. onCreate picks a light or dark theme from the background color and
 * getStyleType before calling super.onCreate. The first onResume collects the buttons and text
 * fields under base_layout and the base_progress_view, then calls the subclass hook
 * onBaseInitialized. Requests go into a shared Volley queue together with this activity, so
 * onDestroy can cancel them, and failures are routed into onError, which turns them into snack bar
 * messages. Profile, customer, reservation, configuration, question and geofence data are read and
 * written through CacheAdapter, and some values are kept in fields after the first read.
 * Asynchronous flows end in empty hook methods that subclasses override to react.
 */
package com.zendavio.basebookingapp.activities;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.ClusterItem;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.application.MyApplication;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.configurations.RuntimeConfiguration;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.fragments.ImageDialogFragment;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.CocosoftInternalErrorException;
import com.zendavio.basebookingapp.tools.MapLayout;
import com.zendavio.basebookingapp.tools.PreferenceAdapter;
import com.zendavio.basebookingapp.tools.QuestionActivityDataWrapper;
import com.zendavio.basebookingapp.tools.SecurePreferences;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.views.CustomProgressDialog;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.ProviderConfiguration;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.FreeFloatingMode;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.geojson.Feature;
import com.zendavio.cocosoftrestapi.geojson.FeatureCollection;
import com.zendavio.cocosoftrestapi.requests.GetGeoFences;
import com.zendavio.cocosoftrestapi.requests.GetQuestionDefinitions;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import io.fabric.sdk.android.Fabric;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class AbstractWebserviceActivity extends AppCompatActivity {

    /**
     * Id given to the synthetic "all customers" entry that setupCustomerSpinner can insert at
     * position 0, so selection handlers can tell it apart from a real customer.
     */
    public final static int ALL_CUSTOMERS_CUSTOMER_ID = -1;

    /**
     * Request codes compared in onRequestPermissionsResult and onActivityResult. A subclass that
     * starts an activity with the same code would have its result taken by those branches when the
     * call reaches this class.
     */
    private static final int REQUEST_CODE_FINE_LOCATION = 2;
    private static final int REQUEST_ANSWER_QUESTIONS = 667;
    private static final int REQUEST_CODE_CUSTOMER_SELECTION = 6666;
    /**
     * Used with Uri.fromParts in openInstalledAppDetails to build a package:<application id> URI
     * for the app details settings screen.
     */
    private static final String SCHEME = "package";

    /**
     * Largest number of available customers for which getCustomerSelectionMode still uses a
     * spinner. For example, 5 customers give a spinner and 6 give the separate selection activity.
     */
    private final static Integer CUSTOMER_SPINNER_MAX = 5;

    /**
     * Each constant is turned into a one-letter mode code in startDirectionsViaIntent.
     */
    public enum DirectionsMode {
        driving,
        walking,
        bicycling
    }

    /**
     * Kept so showProgressDialog can change the text of a dialog that is already visible instead
     * of opening a second one.
     */
    private CustomProgressDialog progressDialog;
    /**
     * This field and the next three are filled on the first getter call and then reused for the
     * life of the activity. Later changes in CacheAdapter are not seen through these getters.
     */
    private SecurePreferences securePreferences;
    private RuntimeConfiguration runtimeConfiguration;
    private RequestParameter requestParameter;
    private VolleySingleton volleySingleton;
    /**
     * Set when onAddInfoClicked expands an info text, so a later tap on a text that is no longer
     * truncated collapses it again. One flag is shared by every info view of the activity.
     */
    private boolean addInfoExpanded;
    /**
     * Boxed so that null can mean the platform dimension has not been looked up yet.
     */
    private Integer statusBarHeight;
    /**
     * Views disabled by setLoading(true) and enabled again by setLoading(false). Filled by the
     * onResume scan and by addEditableView. Views are never removed from it.
     */
    private ArrayList<View> editableViews = new ArrayList<>();
    /**
     * Filled on the first getProviderConfiguration call. setProviderConfiguration writes only to
     * CacheAdapter and leaves this field unchanged.
     */
    private ProviderConfiguration providerConfiguration;
    /**
     * loadingView is made VISIBLE while loading. loadingViewInvisibility is the visibility it gets
     * back afterwards: GONE by default, or the layout's own visibility when the view is found in
     * onResume.
     */
    private View loadingView;
    private int loadingViewInvisibility;
    /**
     * Limits the view scan and onBaseInitialized to the first onResume after onCreate.
     */
    private boolean baseInitialized = false;

    /**
     * getGeoFences returns this same instance, so every caller reads and changes one shared set.
     */
    private HashSet<Polygon> geoFences = new HashSet<>();

    /**
     * Parsed from JSON by the first getLayers call and held afterwards. Null only until that call.
     */
    private ArrayList<Layer> layers;

    /**
     * getStyleType decides in onCreate between the action-bar and no-action-bar theme.
     * onBaseInitialized is the subclass setup that the first onResume runs after the base views
     * are registered.
     */
    public abstract StyleType getStyleType();
    protected abstract void onBaseInitialized();

    // -------------------- begin: geoFences --------------------
    public HashSet<Polygon> getGeoFences() {
        // Returns the live set, not a copy.
        return geoFences;
    }

    public boolean isFreeFloatingOnly() {
        // Reads getProviderConfiguration, so the provider configuration has to be in the cache by
        // then. paintGeoFence uses the result to skip fitting the camera to a fence outline.
        return getProviderConfiguration().getFreeFloatingMode() == FreeFloatingMode.FreeFloatingOnly;
    }
    // -------------------- end: geoFences --------------------

    // -------------------- begin: what 2 do in subscreens --------------------
    public void showProgressDialog(int stringResource) {
        showProgressDialog(getString(stringResource));
    }

    public void showProgressDialog(String message) {
        // While a dialog is still on screen only its message changes, so a flow with several steps
        // keeps a single dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.setMessage(message);
        } else {
            this.progressDialog = new CustomProgressDialog(this, message);
            // Not cancelable, so the back key cannot close it. Only hideProgressDialog removes it,
            // and onDestroy calls that.
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
    }

    public String formatRelativeDateTimeSpan(Date date) {
        // Times within a week of now are phrased relatively with second resolution. Older times
        // fall back to an absolute date. Flags 0 means no extra formatting options.
        return DateUtils.getRelativeDateTimeString(this,
                date.getTime(),
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                0).toString();
    }

    public void hideProgressDialog() {
        // Dismisses but keeps the reference. Because showProgressDialog checks isShowing, the next
        // call builds a new dialog.
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
    }

    public SecurePreferences getSecurePreferences() {
        // Created lazily with this activity as its Context.
        if (this.securePreferences==null) {
            this.securePreferences = new SecurePreferences(this);
        }
        return securePreferences;
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        if (this.runtimeConfiguration==null) {
            this.runtimeConfiguration = CacheAdapter.getRuntimeConfiguration(this);
        }
        return runtimeConfiguration;
    }

    public RequestParameter getRequestParameter() {
        if (this.requestParameter==null) {
            this.requestParameter = CacheAdapter.getRequestParameter(this);
        }
        return requestParameter;
    }

    public MapLayout getMapLayout() {
        // Not held in a field: each call asks CacheAdapter again.
        return CacheAdapter.getMapLayout(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on every return to the foreground. The flag prevents editableViews from
        // getting the same views added twice.
        if (!baseInitialized) {
            View baseLayout = findViewById(R.id.base_layout);
            // The instanceof test already rules out null.
            if (baseLayout != null && baseLayout instanceof ViewGroup) {
                findAndAddEditableViews((ViewGroup) baseLayout);
            }

            View baseProgressView = findViewById(R.id.base_progress_view);
            if (baseProgressView != null) {
                // Passing the view's current visibility lets setLoading(false) restore the state
                // set in the layout instead of forcing GONE.
                setLoadingView(baseProgressView, baseProgressView.getVisibility());
            }

            log("onBaseInitialized");
            // Runs after the editable views and the loading view are registered, so subclass setup
            // can already use setLoading.
            onBaseInitialized();
            // The flag is set after the hook, so if the hook throws, the next onResume runs the
            // whole setup again.
            baseInitialized = true;
        }
    }

    private boolean useFlurry() {
        return getRuntimeConfiguration().getAnalyticsConfiguration().useFlurry();
    }

    /**
     * Sends a timing hit only to Google Analytics, and only when analytics in general and Google
     * Analytics are both enabled. A null category, variable or label is simply left out. Each
     * addValues pair becomes a custom field, and any exception is swallowed so analytics never
     * disturbs the caller.
     */
    public final void logTimingEvent(String category, long value, String variable, String label, Pair<String, String>... addValues) {
        if (useAnalytics()) {
            try {


                if (useGoogleAnalytics()) {
                    MyApplication myApplication = (MyApplication) getApplication();
                    HitBuilders.TimingBuilder eventBuilder = new HitBuilders.TimingBuilder();
                    if (category != null) {
                        eventBuilder.setCategory(category);
                    }
                    if (variable != null) {
                        eventBuilder.setVariable(variable);
                    }
                    if (label != null) {
                        eventBuilder.setLabel(label);
                    }

                    eventBuilder.setValue(value);

                    if (addValues != null) {
                        for (Pair<String, String> pair : addValues) {
                            eventBuilder.set(pair.first, pair.second);
                        }
                    }
                    // The tracker comes from the application object for the tracker id in the
                    // analytics configuration.
                    myApplication.getDefaultTracker(getRuntimeConfiguration().getAnalyticsConfiguration().getGoogleAnalyticsTrackerId()).send(eventBuilder.build());
                }
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Picks the label builder by the runtime type of the cluster item and appends a type suffix to
     * the action. An item that is neither a MapElement nor a LayerElement is not logged.
     */
    public final void logEvent(String category, String action, ClusterItem clusterItem, int distance) {
        if (clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement)clusterItem;
            logEvent(category, action + " (MapElement)", getMapElementEventLabelString(mapElement, distance));
        }

        if (clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement)clusterItem;
            logEvent(category, action + "(LayerElement)", getLayerElementEventLabelString(layerElement, distance));
        }
    }

    /**
     * Builds a semicolon-separated label:
     * type;id;name;latitude;longitude;distance;fuel-or-count;image URL. For example, an Item with
     * fuel level 80 at distance 300 gives "Item;12;Car;48.1;11.5;300;80;" followed by the URL.
     */
    public String getMapElementEventLabelString(MapElement mapElement, int distance) {
        ArrayList<String> relevantData = new ArrayList<>();


        MapElementType type = mapElement.getType();
        relevantData.add(String.valueOf(type));
        relevantData.add(String.valueOf(mapElement.getId()));
        relevantData.add(mapElement.getName());
        relevantData.add(String.valueOf(mapElement.getPosition().latitude));
        relevantData.add(String.valueOf(mapElement.getPosition().longitude));
        relevantData.add(String.valueOf(distance));

        // Item elements report the fuel level of their representative item, with -1 when it is
        // unknown. Every other type reports its number of available items.
        if (type == MapElementType.Item) {
            Integer fuelLevel = mapElement.getRepresentativeItem().getFuelLevel();
            if (fuelLevel != null) {
                relevantData.add(String.valueOf(fuelLevel));
            } else {
                relevantData.add(String.valueOf(-1));
            }
        } else {
            relevantData.add(String.valueOf(mapElement.getNumberOfAvailableItems()));
        }

        // Image URL for a 500 by 500 picture, built from the base URL in the general
        // configuration.
        relevantData.add(VolleySingleton.createImageUrl(getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), mapElement, 500, 500));

        return TextUtils.join(";", relevantData);
    }


    /**
     * Label layout is name;layerId;latitude;longitude;distance;imageUrl. String.valueOf writes a
     * missing name or URL as "null".
     */
    public String getLayerElementEventLabelString(LayerElement layerElement, int distance) {
        ArrayList<String> relevantData = new ArrayList<>();

        relevantData.add(String.valueOf(layerElement.getName()));
        relevantData.add(String.valueOf(layerElement.getLayerId()));
        relevantData.add(String.valueOf(layerElement.getPosition().latitude));
        relevantData.add(String.valueOf(layerElement.getPosition().longitude));
        relevantData.add(String.valueOf(distance));
        relevantData.add(String.valueOf(layerElement.getImageUrl()));

        return TextUtils.join(";", relevantData);
    }

    /**
     * Google Analytics and Flurry are each tried in their own try block, so a failure in one does
     * not stop the other. Both are skipped when analytics is switched off in CacheAdapter. A null
     * category, action or label is left out of the hit.
     */
    public final void logEvent(String category, String action, String label, Pair<String, String>... addValues) {
        if (useAnalytics()) {
            try {
                if (useGoogleAnalytics()) {
                    MyApplication myApplication = (MyApplication) getApplication();
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();


                    if (category != null) {
                        eventBuilder.setCategory(category);
                    }
                    if (action != null) {
                        eventBuilder.setAction(action);
                    }
                    if (label != null) {
                        eventBuilder.setLabel(label);
                    }

                    if (addValues != null) {
                        for (Pair<String, String> pair : addValues) {
                            eventBuilder.set(pair.first, pair.second);
                        }
                    }

                    myApplication.getDefaultTracker(getRuntimeConfiguration().getAnalyticsConfiguration().getGoogleAnalyticsTrackerId()).send(eventBuilder.build());
                }
            } catch (Exception ex) {

            }


            try {

                if (useFlurry()) {

                    try {
                        // Flurry is initialized on every call. A failure here is ignored and
                        // logging is still attempted.
                        FlurryAgent.init(this, getRuntimeConfiguration().getAnalyticsConfiguration().getFlurryApiKey());
                    } catch (Exception ex2) {
                        // no op
                    }

                    Map<String, String> params = new HashMap<>();
                    if (action != null) {
                        // Flurry receives action and label as parameters, because the category is
                        // used as the event name.
                        params.put("action", action);
                    }

                    if (label != null) {
                        params.put("label", label);
                    }

                    if (addValues != null) {
                        for (Pair<String, String> pair : addValues) {
                            // Added after action and label, so a pair with the key "action" or
                            // "label" replaces those values.
                            params.put(pair.first, pair.second);
                        }
                    }

                    FlurryAgent.logEvent(category, params);
                }
            } catch (Exception ex) {

            }

        }
    }

    private boolean useAnalytics() {
        // Global analytics switch, checked before either provider's own flag.
        return CacheAdapter.getUseAnalytics(this);
    }

    private boolean useGoogleAnalytics() {
        return getRuntimeConfiguration().getAnalyticsConfiguration().useGoogleAnalytics();
    }



    public boolean isDarkTheme() {
        // Light or dark is derived from the brightness of the background color resource, not from
        // a user setting.
        return Tools.isColorDark(getResources().getColor(R.color.background));
    }

    public int getDialogStyle() {
        return isDarkTheme() ? R.style.AppTheme_Dark_Dialog : R.style.AppTheme_Dialog;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be set before super.onCreate so that the window and the views inflated
        // later use it. Brightness and style type together select one of four themes.
        if (isDarkTheme()) {
            if (getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme_Dark);
            } else {
                setTheme(R.style.AppTheme_Dark_NoActionBar);
            }
        } else {
            if (getStyleType() == StyleType.normal) {
                setTheme(R.style.AppTheme);
            } else {
                setTheme(R.style.AppTheme_NoActionBar);
            }
        }

        super.onCreate(savedInstanceState);
        // Makes sure the first onResume after creation runs the one-time setup.
        baseInitialized = false;



        ActionBar supportActionBar = getSupportActionBar();

        // Only screens that opt in through useHomeAsBack get the arrow, and only when an action
        // bar exists. No-action-bar themes return null here.
        if (useHomeAsBack() && supportActionBar != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
            int color = getResources().getColor(R.color.actionbar_text);
            if (drawable != null) {
                // SRC_IN keeps the drawable's alpha shape and replaces its color with the action
                // bar text color.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            supportActionBar.setDisplayHomeAsUpEnabled(true);

            supportActionBar.setHomeAsUpIndicator(drawable);
        }

        try {
            // Fabric.isInitialized ensures Crashlytics is started only once. Any exception is
            // ignored so that creating the screen continues.
            if (useCrashlytics() && !Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Default is off. Overriding it changes both the arrow set up in onCreate and the handling of
     * the home item in onOptionsItemSelected.
     */
    protected boolean useHomeAsBack() {
        return false;
    }


    public VolleySingleton getVolleySingleton() {
        if (volleySingleton == null) {
            volleySingleton = VolleySingleton.getInstance();
        }

        return volleySingleton;
    }

    public void addRequestToQueue(Request<?> request) {
        // The activity goes into the queue together with the request. onDestroy passes the same
        // activity to cancelRequests to drop its pending calls.
        getVolleySingleton().addRequestToQueue(request, this);
    }

    @Override
    protected void onDestroy() {
        try {
            // Cancels outstanding requests so their callbacks do not run on a destroyed screen. An
            // IllegalStateException thrown during cancelling is ignored.
            getVolleySingleton().cancelRequests(this);
        } catch (IllegalStateException ex) {
            // no op
        }
        // The dialog and loading state are cleared before the window is torn down.
        hideProgressDialog();
        setLoading(false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }



    /**
     * These transition helpers call overridePendingTransition, so they take effect only right
     * after startActivity or finish, as the callers in this class do.
     */
    public void useSlideUpTransition() {
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void useSlideDownTransition() {
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
    }

    public void useSlideLeftInTransition() {
        overridePendingTransition(R.anim.slide_left_in, R.anim.stack_to_back);
    }

    public void useNextTransition() {
        overridePendingTransition(R.anim.slide_right_in, R.anim.stack_to_back);
    }

    public void useBackTransition() {
        overridePendingTransition(R.anim.stack_to_front, R.anim.stack_right_out);
    }


    /**
     * Depth-first walk of the view tree. Buttons and EditTexts are collected, and any other
     * ViewGroup is searched further.
     */
    private void findAndAddEditableViews(ViewGroup root) {
        for (int i = 0; i<root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof EditText || v instanceof Button) {
                addEditableView(v);
            }
            else if (v instanceof ViewGroup) {
                findAndAddEditableViews((ViewGroup)v);
            }
        }
    }

    public void setLoadingView(View loadingView) {
        // Defaults to GONE as the state used when not loading.
        setLoadingView(loadingView, View.GONE);
    }

    public void setLoadingView(View loadingView, int loadingViewInvisibility) {
        this.loadingView = loadingView;
        this.loadingViewInvisibility = loadingViewInvisibility;
    }

    public void addEditableView(View v) {
        this.editableViews.add(v);
    }

    /**
     * Null entries are skipped.
     */
    public void enableEditableViews(boolean enable) {
        for (View v : editableViews) {
            if (v!=null)
                v.setEnabled(enable);
        }
    }

    /**
     * Shows the loading view and disables every registered input while loading. Turning loading
     * off restores the stored visibility and enables the inputs again.
     */
    public void setLoading(boolean loading) {
        if (loadingView!=null) {
            loadingView.setVisibility(loading ? View.VISIBLE : loadingViewInvisibility);
        }
        enableEditableViews(!loading);
    }

    /**
     * All showError variants reach showMessage with the ALERT style. Those without a duration
     * argument use MED_SNACK.
     */
    public void showError(int messageResId) {
        showError(getString(messageResId));
    }

    public void showError(String message) {
        // No action button and no listener, so showMessage shows a plain message.
        showMessage(message, SnackBar.MED_SNACK, SnackBar.Style.ALERT, null, null);
    }

    public void showError(int messageResId, int actionMessageResId, SnackBar.OnMessageClickListener onMessageClickListener) {
        showError(getString(messageResId), getString(actionMessageResId), onMessageClickListener);
    }

    public void showError(int messageResId, short duration, int actionMessageResId, SnackBar.OnMessageClickListener onMessageClickListener) {
        showError(getString(messageResId), duration, getString(actionMessageResId), onMessageClickListener);
    }

    /**
     * Clears the progress dialog and loading state first so the screen becomes usable again. The
     * status codes are then checked in order: 401 shows the unauthorized text, and 500 or above
     * shows a generic message and is logged. If the status cannot be read, for example because
     * there is no network response, the exception is ignored and the checks below run. Example: a
     * 404 without an error body ends at the formatted unknown-response message.
     */
    public void onError(RequestError requestError) {
        hideProgressDialog();
        setLoading(false);
        try {
            if (requestError.getVolleyError().networkResponse.statusCode == 401) {
                showError(getString(R.string.error_unauthorized));
                return;
            } else if (requestError.getVolleyError().networkResponse.statusCode >= 500) {
                showError("Internal server error, we are sorry!");
                logCocosoftError(requestError);
                return;
            }
        } catch (Exception e) {
            // no op
        }

        if (requestError.getCocosoftErrorResponse() != null) {
            // A result of -1 means no message resource exists for this success code. The server's
            // message is used next, then a text that names the code.
            int messageResIdForSuccesscode = Tools.getMessageResIdForSuccesscode(this, requestError.getCocosoftErrorResponse().getSuccessCode());

            if (messageResIdForSuccesscode!=-1) {
                showError(messageResIdForSuccesscode);
            } else {
                String message = requestError.getCocosoftErrorResponse().getMessage();
                if (message!=null) {
                    showError(message);
                } else {
                    showError("Unknown success code: " + requestError.getCocosoftErrorResponse().getSuccessCode());
                }
            }
        } else if (requestError.getVolleyError() != null) {
            VolleyError error = requestError.getVolleyError();
            // A missing network response is treated as no connection. The action button opens the
            // system settings.
            if (error.networkResponse == null) {
                showError(R.string.error_no_internet_connection_message, R.string.error_no_internet_connection_action_title, new SnackBar.OnMessageClickListener() {
                    @Override
                    public void onMessageClick(Parcelable parcelable) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });
            } else {
                // MessageFormat puts the status code into the placeholder of the resource string.
                showError(MessageFormat.format(getString(R.string.error_unknown_network_response), error.networkResponse.statusCode));
            }
        } else {
            showError(getString(R.string.error_unknown));
        }
    }

    /**
     * Uses the window token of the focused view. Nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reached only from the 500-or-above branch, where the network response has already been read.
     * The server's Request-Id header is logged and sent to Crashlytics as a non-fatal exception,
     * and Fabric is started first if needed.
     */
    private void logCocosoftError(RequestError requestError) {
        String requestId = requestError.getVolleyError().networkResponse.headers.get("Request-Id");
        log("CocosoftError: " + requestId);
        if (useCrashlytics()) {
            if (!Fabric.isInitialized()) {
                Fabric.with(this, new Crashlytics());
            }
            Crashlytics.logException(new CocosoftInternalErrorException(requestId));
        }
    }

    public void showError(String message, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        showMessage(message, SnackBar.MED_SNACK, SnackBar.Style.ALERT, actionMessage, onMessageClickListener);
    }

    public void showError(String message, short duration, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        showMessage(message, duration, SnackBar.Style.ALERT, actionMessage, onMessageClickListener);
    }

    public void showInfo(int messageResId) {
        showInfo(getString(messageResId));
    }

    public void showInfo(String message) {
        showMessage(message, SnackBar.MED_SNACK, SnackBar.Style.INFO, null, null);
    }

    /**
     * Hides the soft keyboard first. Background and text colors are always set from resources. The
     * given duration is applied only when both an action text and a listener are present;
     * otherwise the library's default duration is used.
     */
    public void showMessage(String message, short duration, SnackBar.Style style, String actionMessage, SnackBar.OnMessageClickListener onMessageClickListener) {
        hideKeyboard();
        SnackBar.Builder builder = new SnackBar.Builder(this)
                .withMessage(message)
                .withStyle(style);

        builder.withBackgroundColorId(R.color.accent).withTextColorId(R.color.button_text);

        if (actionMessage != null && onMessageClickListener != null) {
            builder = builder
                    .withActionMessage(actionMessage)
                    .withDuration(duration)
                    .withOnClickListener(onMessageClickListener);
        }
        builder.show();
    }

    public Profile getProfile() {
        return CacheAdapter.getProfile(this);
    }

    public void setProfile(Profile profile) {
        // Deleted customers are removed from the profile's own list before it is cached.
        removeDeletedCustomersFromList(profile.getCustomers());
        CacheAdapter.setProfile(this, profile);
    }

    /**
     * Matching customers are collected first and removed afterwards, because removing inside the
     * for-each loop would throw ConcurrentModificationException.
     */
    public void removeDeletedCustomersFromList(List<Customer> customerList) {
        ArrayList<Customer> customersToDelete = new ArrayList<>();

        for (Customer c : customerList) {
            if (c.getState() == CustomerState.Deleted) {
                customersToDelete.add(c);
            }
        }

        customerList.removeAll(customersToDelete);
    }

    public Customer getSelectedCustomer() {
        return CacheAdapter.getSelectedCustomer(this);
    }

    public boolean setSelectedCustomer(Customer defaultCustomer) {
        // Records the customer id on crash reports before the selection is stored.
        enrichCrashlytics("lastUsedCustomerId", defaultCustomer.getId());
        boolean result = true;
        Customer selectedCustomer = getSelectedCustomer();

        // Returns false only when the new customer equals the one already selected, and true when
        // none was selected or a different one was. Both the cache and the stored default id are
        // written in every case.
        if (selectedCustomer != null) {
            if (selectedCustomer.equals(defaultCustomer)) {
              result = false;
            }
        }
        CacheAdapter.setSelectedCustomer(this, defaultCustomer);
        PreferenceAdapter.setDefaultCustomerId(getSecurePreferences(), defaultCustomer.getId());
        return result;
    }

    /**
     * Read from the cache once and then kept for this activity.
     */
    public ProviderConfiguration getProviderConfiguration() {
        if (providerConfiguration==null) {
            providerConfiguration = CacheAdapter.getProviderConfiguration(this);
        }
        return providerConfiguration;
    }

    public void setProviderConfiguration(ProviderConfiguration providerConfiguration) {
        CacheAdapter.setProviderConfiguration(this, providerConfiguration);
    }

    public ArrayList<Reservation> getReservations() {
        return CacheAdapter.getReservations(this);
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        CacheAdapter.setReservations(this, reservations);
    }

    /**
     * Matching uses Reservation.equals. A match is replaced at its index, which keeps the list
     * order; a new reservation goes through addReservation, which also sorts.
     */
    public void saveReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();

        if (reservations.contains(reservation)) {
            int indexOf = reservations.indexOf(reservation);
            reservations.set(indexOf, reservation);
        } else {
            addReservation(reservation);
        }

        setReservations(reservations);
    }

    /**
     * Stores the list with the new entry, then sortReservations reads it back from the cache and
     * stores it sorted.
     */
    public void addReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        reservations.add(reservation);

        CacheAdapter.setReservations(this, reservations);
        sortReservations();
    }

    public void removeReservation(Reservation reservation) {
        ArrayList<Reservation> reservations = getReservations();
        // Removes the first entry that equals the given reservation.
        reservations.remove(reservation);

        setReservations(reservations);
    }

    public void sortReservations() {
        ArrayList<Reservation> reservations = getReservations();

        // Sorts in descending order of getUntilUtc, so the reservation that ends latest comes
        // first. For example, ends at 12:00 and 10:00 give the order 12:00, 10:00.
        Collections.sort(reservations, new Comparator<Reservation>() {
            @Override
            public int compare(Reservation lhs, Reservation rhs) {
                return rhs.getUntilUtc().compareTo(lhs.getUntilUtc());
            }
        });

        setReservations(reservations);
    }

    /**
     * The three paint helpers differ only in the color resource passed to Tools.paintImageInView.
     */
    public void paintIconInView(View view) {
        Tools.paintImageInView(view, getResources().getColor(R.color.main_icon));
    }

    public void paintInfoBubble(View view) {
        Tools.paintImageInView(view, getResources().getColor(R.color.info_bubble));
    }

    public void paintIconInFAB(View view) {
        Tools.paintImageInView(view, getResources().getColor(R.color.fab_front));
    }

    public int getStatusBarHeight() {
        if (statusBarHeight == null) {
            // Looks up the platform's status_bar_height dimension by name. An id of 0 means the
            // resource was not found.
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return statusBarHeight;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // When useHomeAsBack is off there is no break, so the home case falls through to
            // default and the superclass handles it.
            case android.R.id.home:
                if (useHomeAsBack()) {
                    onBackPressed();
                    result = true;
                    break;
                }
            default: result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public String formatMoneyAmount(double amount) {
        // Uses the currency symbol of the provider configuration.
        return Tools.formatMoneyAmount(amount, getProviderConfiguration().getCurrencySymbol());
    }

    /**
     * Loaded and parsed with Gson only on the first call. Missing JSON or a parse failure gives an
     * empty list rather than null, and that empty list is kept, so the parse is not retried.
     */
    public ArrayList<Layer> getLayers() {
        if (this.layers == null) {
            String json = Tools.loadLayersJSON(this);
            ArrayList<Layer> result = new ArrayList<>();
            if (json!=null) {
                try {
                    // The anonymous TypeToken subclass carries the full generic type
                    // ArrayList<Layer> so that Gson builds Layer objects.
                    result = CacheAdapter.getGson().fromJson(json, new TypeToken<ArrayList<Layer>>(){}.getType());
                } catch (Exception ex) {
                    // no op
                }

            }
            this.layers = result;
        }
        return this.layers;
    }

    public void onAdditionalContentClicked(AdditionalContent contents) {
        setLastUIAction("onAdditionalContentClicked");
        // The action is recorded first. A null entry, or one with a null or empty value, does
        // nothing else.
        if (contents == null || contents.getValue() == null || contents.getValue().isEmpty()) {
            return;
        }

        switch (contents.getType()) {
            case URL:
                String url = contents.getValue();
                // Only the internal opening mode opens the in-app web view with a title. A null or
                // any other mode opens the URL in an external app.
                if (contents.getOpeningMode() != null && contents.getOpeningMode() == AdditionalContent.OpeningMode.internal) {
                    openURLInternal(Tools.getTitleForAdditionalContent(this, contents), contents.getValue());
                } else {
                    openURL(url);
                }
                break;
            case EMAIL:
                String recipient = contents.getValue();
                openMailApp(recipient);
                break;
            case PHONE:
                String phoneNumber = contents.getValue();
                callPhoneNumber(phoneNumber);
                break;
        }
    }

    /**
     * If the text is currently shown truncated, its maxLines is animated to 40 over 200 ms. If it
     * was expanded earlier, a tap animates it back to 2 lines. ObjectAnimator drives the value
     * through the view's setMaxLines.
     */
    public void onAddInfoClicked(View view) {
        if (view instanceof TextView) {
            TextView tv_addInfo = (TextView)view;
            if (Tools.isMarqueed(tv_addInfo)) {
                ObjectAnimator animation = ObjectAnimator.ofInt(tv_addInfo, "maxLines", 40);
                animation.setDuration(200).start();
                addInfoExpanded = true;
            } else if (addInfoExpanded){
                ObjectAnimator animation = ObjectAnimator.ofInt(tv_addInfo, "maxLines", 2);
                animation.setDuration(200).start();
                addInfoExpanded = false;
            }

        }
    }

    public void loadImage(ImageView imageView) {

    }

    public void onCircleImageClicked(View view) {
        // Create the fragment and show it as a dialog.
        ImageDialogFragment newFragment = new ImageDialogFragment();
        // Show the dialog.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // show adds the dialog fragment with the tag "image" and commits the transaction.
        newFragment.show(ft, "image");
    }

    /**
     * Uses the phone number from the provider's contact information when present. Otherwise it
     * falls back to the callcenter_number string resource.
     */
    public String getCallcenterNumber() {
        ProviderConfiguration providerConfiguration = getProviderConfiguration();
        String phoneNumber;

        if (providerConfiguration!=null && providerConfiguration.getContactInformation()!=null) {
            phoneNumber = providerConfiguration.getContactInformation().getPhoneNumber();

            if (phoneNumber != null) {
                return phoneNumber;
            }
        }

        phoneNumber = getString(R.string.callcenter_number);
        return phoneNumber;
    }

    public void onCallcenterButtonClicked() {
        callPhoneNumber(getCallcenterNumber());
    }

    public void callPhoneNumber(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // Nothing starts when no app can handle the intent.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    /**
     * Question definitions are cached per reservation id. When they are missing, they are fetched
     * behind a progress dialog. A 404 counts as "no questions" and the flow continues, but nothing
     * is cached, so the next call fetches again. Any other error goes to onError.
     */
    public void loadAndShowQuestionDefinitions(final Reservation reservation, final StartEndReservationActivity.Command command) {
        if (!CacheAdapter.containsQuestionDefinitions(this, reservation.getId())) {
            showProgressDialog(R.string.general_please_wait);
            GetQuestionDefinitions getQuestionDefinitions = new GetQuestionDefinitions(getRequestParameter(), reservation.getId(), Locale.getDefault()) {
                @Override
                public void deliverRequestError(RequestError error) {
                    if (error.getVolleyError()!=null && error.getVolleyError().networkResponse !=null && error.getVolleyError().networkResponse.statusCode ==404) {
                        // no Question Definitions available
                        AbstractWebserviceActivity.this.onQuestionDefinitionsLoaded(reservation, command);
                    } else {
                        AbstractWebserviceActivity.this.onError(error);
                    }
                }

                @Override
                protected void deliverResponse(ArrayList<QuestionDefinition> response) {
                    CacheAdapter.addQuestionDefinitions(AbstractWebserviceActivity.this, reservation.getId(),response);
                    AbstractWebserviceActivity.this.onQuestionDefinitionsLoaded(reservation, command);
                }
            };
            addRequestToQueue(getQuestionDefinitions);
        } else {
            onQuestionDefinitionsLoaded(reservation, command);
        }
    }

    /**
     * A start command asks the questions due before PIN input and before key withdrawal. Every
     * other command asks those due after the end of the trip. Only cached definitions with these
     * ask times are used.
     */
    private void onQuestionDefinitionsLoaded(Reservation reservation, StartEndReservationActivity.Command command) {
        ArrayList<QuestionAskTime> questionAskTimes = new ArrayList<>();
        if (command == StartEndReservationActivity.Command.start) {
            questionAskTimes.add(QuestionAskTime.BeforeInputOfPin);
            questionAskTimes.add(QuestionAskTime.BeforeKeyWithdrawal);
        } else {
            questionAskTimes.add(QuestionAskTime.AfterEndOfTrip);
        }

        ArrayList<QuestionDefinition> questionDefinitions = CacheAdapter.getQuestionDefinitions(this, reservation.getId(), questionAskTimes);
        // Hidden here so that both the cached path and the fetched path close the dialog.
        hideProgressDialog();

        // With no matching questions, onQuestionsAnswered is called right away. Otherwise
        // QuestionActivity runs, and a successful result reaches onQuestionsAnswered through
        // onActivityResult. Subclasses therefore continue from one hook in both cases.
        if (questionDefinitions.isEmpty()) {
            // no QuestionDefinitions at the given time.
            onQuestionsAnswered();
        } else {
            Intent i = new Intent(this, QuestionActivity.class);
            QuestionActivityDataWrapper questionActivityDataWrapper = new QuestionActivityDataWrapper(reservation, command, questionDefinitions);
            i.putExtra("dataWrapper", questionActivityDataWrapper);

            startActivityForResult(i, REQUEST_ANSWER_QUESTIONS);
            useNextTransition();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ANSWERS_SENT result triggers the hook. Other results with the same request code
        // fall through to the superclass.
        if (requestCode == REQUEST_ANSWER_QUESTIONS && resultCode == QuestionActivity.ANSWERS_SENT) {
            onQuestionsAnswered();
        } else if (requestCode == REQUEST_CODE_CUSTOMER_SELECTION && resultCode == CustomerSelectionActivity.RESULT_CUSTOMER_SELECTED) {
            // The chosen customer comes back as a Serializable extra under "selected_customer".
            Customer customer = (Customer)data.getSerializableExtra("selected_customer");
            onCustomerSelected(customer);
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onQuestionsAnswered() {

    }

    public boolean useCrashlytics(){
        // Switched off whenever the debug resource flag is set, whatever the configuration says.
        return !isDebugging() && getRuntimeConfiguration().getAnalyticsConfiguration().getEnableCrashlytics();
    }

    public void loadGeoFence(Integer locationId) {
        HashSet<Integer> locationIds = new HashSet<>();
        locationIds.add(locationId);
        loadGeoFences(locationIds);
    }

    /**
     * Fetches only the fences that are not cached yet, as a comma-separated id list. For example,
     * ids {3, 7} with 3 cached request "7". When every fence is cached or the set is empty,
     * onGeoFencesReady runs at once. On a request error nothing happens, so onGeoFencesReady is
     * not called.
     */
    public void loadGeoFences(HashSet<Integer> allLocationIds) {
        HashSet<Integer> locationsWithoutCachedGeoFences = new HashSet<>();
        for (Integer locationId : allLocationIds) {
            if (!CacheAdapter.containsGeoFence(this, locationId)) {
                locationsWithoutCachedGeoFences.add(locationId);
            }
        }

        String locationIdsString = TextUtils.join(",", locationsWithoutCachedGeoFences);

        if (locationIdsString.isEmpty()) {
            onGeoFencesReady();
        } else {
            GetGeoFences getGeoFences = new GetGeoFences(getRequestParameter(), locationIdsString) {
                @Override
                public void deliverRequestError(RequestError error) {
                    // no op
                }

                @Override
                protected void deliverResponse(ListResponse<FeatureCollection> response) {
                    AbstractWebserviceActivity.this.onGeoFencesLoaded(response);
                }
            };

            addRequestToQueue(getGeoFences);
        }
    }

    /**
     * Every returned collection is cached before the ready hook runs, so the hook can read the
     * fences from the cache.
     */
    private void onGeoFencesLoaded(ListResponse<FeatureCollection> response) {
        for (FeatureCollection fc : response.getListData()) {
            CacheAdapter.addGeoFence(this, fc);
        }
        onGeoFencesReady();
    }

    public void onGeoFencesReady() {
        // no op
    }

    /**
     * Draws the fence for the location and then moves the camera. For free-floating providers, or
     * a fence with no points, the map zooms to includingPoint at the configured item zoom, or
     * stays put when there is no point. Otherwise it fits the bounds of all fence points plus the
     * point, with 200 px padding. Any exception is printed and the camera is left as it was.
     */
    public void paintGeoFence(int locationId, GoogleMap googleMap, LatLng includingPoint) {
        try {
            Polygon polygon = googleMap.addPolygon(createGeoFencePolygonOptionsForLocation(locationId));

            LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
            if (isFreeFloatingOnly() || polygon.getPoints().isEmpty()) {
                if (includingPoint!=null) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                            includingPoint,
                            getResources().getInteger(R.integer.map_zoom_for_item));
                    googleMap.moveCamera(cameraUpdate);
                }
            } else {
                for (LatLng point : polygon.getPoints()) {
                    latLngBoundsBuilder.include(point);
                }
                if (includingPoint!=null) {
                    latLngBoundsBuilder.include(includingPoint);
                }
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 200);
                googleMap.moveCamera(cameraUpdate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the shape from the first feature of the cached collection only. Its outer ring
     * becomes the outline, with stroke and fill taken from the map configuration, and each
     * non-empty inner ring becomes a hole. Returns null when the location has no cached fence or
     * no feature list.
     */
    public PolygonOptions createGeoFencePolygonOptionsForLocation(Integer locationId) {
        FeatureCollection fc = CacheAdapter.getGeoFence(this, locationId);
        PolygonOptions options;

        if (fc != null && fc.getFeatures() != null) {
            Feature feature = fc.getFeatures().get(0);
            ArrayList<LatLng> polygonOuterPoints = feature.getGeometry().getPolygonOuterPoints();
            options = new PolygonOptions()
                    .addAll(polygonOuterPoints)
                    .strokeColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeColor())
                    .strokeWidth(getRuntimeConfiguration().getMapConfiguration().getGeoFenceStrokeWidth())
                    .fillColor(getRuntimeConfiguration().getMapConfiguration().getGeoFenceFillColor());

            for (ArrayList<LatLng> pointsForHole : feature.getGeometry().getPolygonInnerPoints()) {
                if(!pointsForHole.isEmpty()) {
                    options.addHole(pointsForHole);
                }
            }
        } else {
            options = null;
        }

        return options;
    }

    // for this method, no reservation is necessary. we may want to navigate to a mapElement that has no reservation.
    public void startDirectionsViaIntent(LatLng target, DirectionsMode mode) {
        // Maps the mode to the single letter used in the navigation URI, with "d" for driving as
        // the default. The intent is limited to the Google Maps app package.
        String modeString = "d";
        switch (mode) {
            case driving: break;
            case walking: modeString = "w"; break;
            case bicycling: modeString = "b"; break;
        }

        Uri gmmIntentUri = Uri.parse("google.navigation:q="+target.latitude+","+target.longitude+"&mode=" + modeString);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    // ------------------- begin: show intents -------------------
    public void showReservationDetails(Reservation item, boolean justCreated, boolean startDirect, int requestId, boolean finish) {
        Intent i;

        // reservation is running
        if (item.getUsageState() == UsageStateType.CurrentlyInUse || item.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed) {
            i = new Intent(this, DriveActivity.class);
            i.putExtra(DriveActivity.EXTRA_RESERVATION, item);
        } else {
            i = new Intent(this, ReservationDetailActivity.class);
            i.putExtra("reservation", item);
            i.putExtra("just_created", justCreated);
            i.putExtra("startDirect", startDirect);
        }

        // A positive requestId starts the screen for a result. Zero or a negative value starts it
        // plainly.
        if (requestId > 0) {
            startActivityForResult(i, requestId);
        } else {
            startActivity(i);
        }

        if (finish) {
            finish();
        }

        // The transition is applied after startActivity and the optional finish, so it covers that
        // change of screen.
        useNextTransition();
    }
    // ------------------- end: show intents -------------------


    // -------------------- begin: snippets --------------------
    public void colorizeButton(AppCompatButton button, @ColorRes int tintColorRes, @ColorRes int textColorRes) {
        // A single empty state set matches every view state, so the button keeps the same tint
        // when pressed, focused or disabled.
        ColorStateList csl = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getResources().getColor(tintColorRes)});
        button.setSupportBackgroundTintList(csl);
        button.setTextColor(getResources().getColor(textColorRes));
    }

    /**
     * Same tint as the three-argument version, but the text color is left unchanged.
     */
    public void colorizeButton(AppCompatButton button, @ColorRes int tintColorRes) {
        ColorStateList csl = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{getResources().getColor(tintColorRes)});
        button.setSupportBackgroundTintList(csl);
    }

    public CustomerSelectionMode getCustomerSelectionMode() {
        // Exactly one customer hides the selection. Any other count up to CUSTOMER_SPINNER_MAX,
        // including 0, uses a spinner, and larger counts use the selection activity.
        return getProfile().getAvailableCustomers() == 1 ?
                CustomerSelectionMode.gone :
                getProfile().getAvailableCustomers() <= CUSTOMER_SPINNER_MAX ?
                        CustomerSelectionMode.spinner :
                        CustomerSelectionMode.activity;
    }

    public void onCustomerSelected(Customer customer) {
        // no op
    }

    public void setupCustomerSpinner(Spinner customerSpinner, boolean inToolbar, boolean includeAllCustomersCustomer) {
        log("setupCustomerSpinner");
        final CustomerAdapter customerAdapter = new CustomerAdapter(this, getProfile().getCustomers(), inToolbar);
        // The synthetic entry goes in at index 0 with ALL_CUSTOMERS_CUSTOMER_ID, ahead of the
        // profile's customers.
        if (includeAllCustomersCustomer) {
            Customer customer = new Customer(AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID, getString(R.string.customers_all_customers));
            customerAdapter.addCustomer(0, customer);
        }
        customerSpinner.setAdapter(customerAdapter);
        // The cached selected customer is preselected before the listener is attached. Passing
        // false turns off the selection animation.
        customerSpinner.setSelection(customerAdapter.getPosition(getSelectedCustomer()), false);
        customerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection, including the synthetic all-customers entry, goes to the
                // onCustomerSelected hook.
                onCustomerSelected(customerAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
    }


    public void openMailApp(String recipient) {
        openMailApp(recipient, null, null);
    }

    public void openMailApp(String recipient, String subject, String message) {
        // ACTION_SENDTO with a bare mailto: URI restricts the choice to email apps. The recipient
        // is passed as a one-element EXTRA_EMAIL array, and nothing starts when no app can handle
        // it.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});

        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void openURL(String url) {
        // ensure, url starts with "http://"
        Uri webpage = Uri.parse(url.startsWith("http") ? url : "http://" + url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void openURLInternal(String title, String url) {
        // Title and URL are handed to WebViewActivity as given, without the prefix that openURL
        // adds.
        Intent i = new Intent(this, WebViewActivity.class);
        i.putExtra("title", title);
        i.putExtra("url", url);
        startActivity(i);
        useNextTransition();
    }

    public void showCustomerSelectionActivity(boolean useNextTransition) {
        Intent i = new Intent(this, CustomerSelectionActivity.class);
        // The result comes back in onActivityResult, which passes the chosen customer to
        // onCustomerSelected.
        startActivityForResult(i, REQUEST_CODE_CUSTOMER_SELECTION);

        if (useNextTransition) {
            useNextTransition();
        } else {
            useSlideUpTransition();
        }
    }

    public void openAppInGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void sendDefaultMail(String emailAddress) {
        // The subject comes from the navigation menu configuration, falling back to the app name.
        // The body is the configured content, a blank gap, an app version line, then the Android
        // release.
        String subject = getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailSubject();
        if (subject == null) {
            subject = getString(R.string.app_name);
        }

        String message = "";
        if (getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent() != null) {
            message += getRuntimeConfiguration().getNavigationMenuConfiguration().getStartEmailContent();
        }

        message += "\n\n";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version line joins the installed versionName with two version-name string
            // resources. If the package lookup fails, the stack trace is printed and this line is
            // left out.
            message += "\nApp Version: " + pInfo.versionName + " (" + getString(R.string.rest_version_name) + "-" + getString(R.string.base_booking_app_version_name) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        message += "\nAndroid Version: " + Build.VERSION.RELEASE;

        openMailApp(emailAddress, subject, message);
    }

    public boolean isMultiprovider() {
        return getResources().getBoolean(R.bool.multiprovider);
    }

    public void openInstalledAppDetails() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's page in the system settings.
        Uri uri = Uri.fromParts(SCHEME, getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    public void log(String message) {
        // Logging is controlled by a resource flag, and the tag is the activity's local class
        // name.
        if (getResources().getBoolean(R.bool.logging)) {
            Log.d(getLocalClassName(), message);
        }
    }

    public boolean isDebugging() {
        return getResources().getBoolean(R.bool.debug);
    }

    public void setLastUIAction(String action) {
       try {
           // Always logs to logcat and attaches the action to crash reports. Any exception is
           // caught so a click handler that calls this is never interrupted.
           Log.i("setLastUIAction", action);
           enrichCrashlytics("last_ui_action", action);
       } catch (Exception ex) {
           // no crash
           ex.printStackTrace();
       }
    }

    public void enrichCrashlytics(String key, Object value) {
        // Picks the typed Crashlytics setter from the runtime type of the value. All other types,
        // such as Long, are stored as their toString text, and a null key or value is ignored.
        if (useCrashlytics() && key!=null && value!=null) {
            if (value instanceof Boolean) {
                Crashlytics.setBool(key, (Boolean)value);
            } else if (value instanceof Double) {
                Crashlytics.setDouble(key, (Double)value);
            } else if (value instanceof Float) {
                Crashlytics.setFloat(key, (Float)value);
            } else if (value instanceof Integer) {
                Crashlytics.setInt(key, (Integer)value);
            } else {
                Crashlytics.setString(key, value.toString());
            }
        }
    }

    @Override
    public void onBackPressed() {
        setLastUIAction("onBackPressed");
        super.onBackPressed();
    }

    public String formatDateOnly(Date date) {
        // Converts to a Joda DateTime so both overloads share one formatter.
        return formatDateOnly(new DateTime(date));
    }

    public String formatDateOnly(DateTime dateTime) {
        return Tools.formatDateOnly(this, dateTime);
    }

    public void requestLocationPermission() {
        // When permission is already granted the hook runs at once. Otherwise the system asks the
        // user and the answer arrives in onRequestPermissionsResult.
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_FINE_LOCATION);
        } else {
            onLocationPermissionGranted();
        }
    }

    public boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public void onLocationPermissionGranted() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The hook runs only for this request code with exactly one result that is granted. A
        // denial or any other request code does nothing.
        if (requestCode == REQUEST_CODE_FINE_LOCATION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onLocationPermissionGranted();
        } // no else
    }
}
