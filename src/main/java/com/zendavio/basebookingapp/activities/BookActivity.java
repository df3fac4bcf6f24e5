/*
 * Shows one reservation offer for the user to confirm, and turns it into a booking. onCreate reads
 * the offer, the cost estimate and the booking data from the intent, fills the screen through
 * showOffer and starts the map. onBaseInitialized gets the drivers and builds the parameter
 * fields, and only after that can anything be booked. Taps on book or start directly, the driver
 * spinner and the once-a-minute time tick all re-request the offer through makeReservation. The
 * refreshed offer comes back in openOffer, where the bookClicked and startDirectClicked flags
 * decide whether to confirm, start directly or just reload the estimate. Confirming validates the
 * fields, may ask for a call-center comment, posts the reservation, fetches it, and restarts
 * MainActivity with the result.
 */
package com.zendavio.basebookingapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.custom_fields.AbstractFieldView;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.CustomFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.PostReservationData;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetDrivers;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostReservation;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map back through
 * onMapReady.
 */
public class BookActivity extends AbstractMakeReservationActivity implements OnMapReadyCallback {

    /**
     * Intent extra keys. onCreate reads the first three. EXTRA_BOOK_RESULT is written for
     * MainActivity, onTimesClicked reads EXTRA_KM, and EXTRA_ITEM_ID goes on the result when a
     * free-floating item is no longer available.
     */
    public static final String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";
    public static final String EXTRA_RESERVATION_OFFER = "reservationOffer";
    public static final String EXTRA_ESTIMATE_RESULT = "estimateResult";
    public static final String EXTRA_BOOK_RESULT = "bookResult";
    public static final String EXTRA_KM = "km";
    public static final String EXTRA_ITEM_ID = "item_id";

    /**
     * Request code for BookingParametersActivity; onActivityResult handles a result only when it
     * carries this code.
     */
    public static final int REQUEST_CODE_TIMES = 4435;


    /**
     * Id of the navigation menu item. onCreateOptionsMenu adds the item only when getPosition
     * returns a position.
     */
    private static final int NAVIGATE_ID = 1;

    /**
     * Built by initializeParameterViews. It stays null until the drivers are known, so every
     * method that reads the selected driver checks it for null first.
     */
    private ListParameterFieldView<Driver> driverField;

    /**
     * State of the "do not show again" checkbox, shared by both confirmation dialogs. Each dialog
     * resets it to false when it is built. A yes stores its inverse in the preference.
     */
    boolean alertIsChecked = false;

    /**
     * Supplies the default booking type id for every makeReservation call.
     */
    private BookDataWrapper bookDataWrapper;

    /**
     * Replaced by openOffer each time a refreshed offer arrives, so every later step uses the
     * newest offer.
     */
    private ReservationOffer offer;

    /**
     * Replaced after each estimate request. When it is null, or has no entry for the offer's
     * category, showOffer hides the price row.
     */
    private EstimateResult estimateResult;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * The dialog built most recently by doConfirm or startDirectly. The checkbox listeners reach
     * its negative button through this field.
     */
    private AlertDialog alert;

    private TextView tv_addInfo;
    private TextView tv_category_remark;
    private TextView tv_location_remark;
    /**
     * Null until initializeParameterViews runs. onConfirmReservationClicked returns early while it
     * is null.
     */
    private FieldViewHolder fieldsHolder;
    /**
     * The default label colour, taken from tv_addInfo. onBookClicked puts it back on each shown
     * label before validation turns failed labels red.
     */
    private ColorStateList labelColor;
    /**
     * Looked up lazily the first time onBookClicked has to scroll to a failed field.
     */
    private ScrollView scrollView;
    /**
     * Handed to BookResult. confirmReservation sets it to false, and onDistanceCheckSuccessful
     * sets it to true.
     */
    private boolean startDirect = false;
    /**
     * -1 means no distance has been chosen yet, and onTimesClicked then falls back to the intent's
     * EXTRA_KM. The value, -1 included, is also passed to GetCostEstimates.
     */
    private int lastUsedKM = -1;
    /**
     * Set in onMapReady only when getPosition returns a position. Its position is the point passed
     * to paintGeoFence.
     */
    private Marker marker;

    /**
     * Result codes. RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE is set by onOffersEmpty for
     * free-floating offers.
     */
    public static final int RESULT_RESERVATION_CREATED = 5555;
    public static final int RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE = 1211;

    /**
     * Both flags are set by a tap before updateOffer runs. openOffer consumes them and onError
     * clears them, so each tap leads to at most one confirmation.
     */
    private boolean startDirectClicked = false;
    private boolean bookClicked = false;

    /**
     * Created in onStart and unregistered in onStop, so the offer is refreshed only while the
     * screen is started.
     */
    BroadcastReceiver _broadcastReceiver;

    /**
     * A class-booked offer hides item details: no licence plate, no category row, no fuel level.
     * getPosition then uses the location's position instead of the item's.
     */
    private boolean isClassbooked() {
        return offer.isClassbooked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        ScrollView view = (ScrollView) findViewById(R.id.base_layout);

        // The root scroll view takes focus before its children and requests focus on touch.
        // Tapping outside an edit field therefore takes focus away from it. The listener returns
        // false, so the touch is still handled normally.
        view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });

        // The offer extra is required, because its id is read on the next line without a null
        // check.
        offer = (ReservationOffer) getIntent().getSerializableExtra(EXTRA_RESERVATION_OFFER);

        enrichCrashlytics("lastUsedOfferId", offer.getId());

        estimateResult = (EstimateResult) getIntent().getSerializableExtra(EXTRA_ESTIMATE_RESULT);

        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);

        mapView = (MapView) findViewById(R.id.book_mapView_map);
        // MapView needs the lifecycle calls forwarded to it; see also onResume, onPause and onDestroy.
        mapView.onCreate(savedInstanceState);

        // The map arrives asynchronously in onMapReady. The view is not clickable, and onMapReady
        // also turns off all gestures, so the map is only for display.
        mapView.getMapAsync(this);
        mapView.setClickable(false);

        // Draws the offer with whatever estimate came in the intent. openOffer redraws after each
        // estimate reload.
        showOffer();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true shows the menu even when the navigation item was left out.
        if (getPosition() != null) {

            Drawable icon = Tools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.actionbar_text);
            menu.add(Menu.NONE, NAVIGATE_ID, Menu.NONE, R.string.reservation_detail_navigate).setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == NAVIGATE_ID) {

            LatLng position = getPosition();

            if (position != null) {
                // Requests walking directions to the same point that the map marker shows.
                startDirectionsViaIntent(position, DirectionsMode.walking);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void showOffer() {
        // Fills every view from offer and estimateResult. It runs again after each estimate
        // reload, so it also closes the progress dialog of that refresh.
        hideProgressDialog();
        TextView tv_title = (TextView) findViewById(R.id.book_textView_title);
        tv_addInfo = (TextView) findViewById(R.id.book_textView_add_info);
        TextView tv_category = (TextView) findViewById(R.id.book_textView_category);
        tv_category_remark = (TextView) findViewById(R.id.book_textView_category_remark);
        tv_location_remark = (TextView) findViewById(R.id.book_textView_location_remark);
        TextView tv_start = (TextView) findViewById(R.id.book_textView_start_value);
        TextView tv_end = (TextView) findViewById(R.id.book_textView_end_value);
        TextView tv_location = (TextView) findViewById(R.id.book_textView_location);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        Button startDirectButton = (Button) findViewById(R.id.book_button_start_direct);

        // Free-floating offers have no location or times rows. The book button text is built from
        // the offer's until time, and start directly stays visible only when the general
        // configuration enables it.
        if (isFreeFloatingOnly()) {
            findViewById(R.id.book_layout_location).setVisibility(View.GONE);
            findViewById(R.id.book_layout_times).setVisibility(View.GONE);

            Button bookButton = (Button) findViewById(R.id.book_button_book);
            bookButton.setText(MessageFormat.format(getString(R.string.book_freefloating_book_button_text), timeFormat.format(offer.getUntil())));

            if (!getRuntimeConfiguration().getGeneralConfiguration().getEnableStartDirectly()) {
                startDirectButton.setVisibility(View.GONE);
            }

        } else {

            // Offers that are not free-floating never show start directly. Their location remark
            // instead gets an info bubble.
            startDirectButton.setVisibility(View.GONE);

            View infoView = findViewById(R.id.book_imageView_location_info);

            // The remark text is set here, but onLocationClicked switches between showing the text
            // and showing the info icon.
            if (offer.getLocation().hasRemark()) {

                tv_location_remark.setText(offer.getLocation().getRemark());
                paintInfoBubble(infoView);
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }


        String title = offer.getTitle();

        // The licence plate is added only to item-booked offers. For example, title "Compact" with
        // plate "AB 123" becomes "Compact (AB 123)".
        if (!isClassbooked() && offer.getItem().hasLicensePlate()) {
            title = title + " (" + offer.getItem().getLicencePlate() + ")";
        }
        tv_title.setText(title);

        if (offer.hasDescription()) {
            tv_addInfo.setText(offer.getDescription());
        } else {
            tv_addInfo.setVisibility(View.GONE);
        }

        // The category row is hidden for class-booked offers or when the reservation configuration
        // turns it off. Otherwise the remark bubble follows the same rule as the location remark.
        if (isClassbooked() || !getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {

            findViewById(R.id.book_layout_category).setVisibility(View.GONE);
        } else {

            tv_category.setText(offer.getCategory().getName());

            View infoView = findViewById(R.id.book_imageView_category_info);

            if (offer.getCategory().hasRemark()) {
                paintInfoBubble(infoView);
                tv_category_remark.setText(offer.getCategory().getRemark());
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }

        // Location name on the first line and city name on the second.
        tv_location.setText(offer.getLocation().getName() + "\n" + offer.getCity().getName());
        // The date and the time are formatted separately, the time in the device's 12- or 24-hour
        // format.
        tv_start.setText(formatDateOnly(offer.getFrom())+ " " + timeFormat.format(offer.getFrom()));
        tv_end.setText(formatDateOnly(offer.getUntil()) + " " + timeFormat.format(offer.getUntil()));

        // The price is shown only when the estimate has an entry for this offer's category id, and
        // its total is formatted as money.
        if (estimateResult != null && estimateResult.getEstimateForCategoryId(offer.getCategory().getId()) != null) {
            TextView tv_price = (TextView) findViewById(R.id.book_textView_price_value);
            tv_price.setText(formatMoneyAmount(estimateResult.getEstimateForCategoryId(offer.getCategory().getId()).getTotal()));
        } else {
            findViewById(R.id.book_layout_price).setVisibility(View.GONE);
        }

        String fuelLevelString = Tools.interpretFuelLevel(this, offer.getItem().getFuelLevel());

        // interpretFuelLevel can return null, which hides the fuel row, just as a class-booked
        // offer does.
        if (isClassbooked() || fuelLevelString == null) {

            findViewById(R.id.book_layout_fuel_level).setVisibility(View.GONE);
        } else {

            TextView tv_fuelLevel = (TextView) findViewById(R.id.book_textView_fuel_level_value);
            tv_fuelLevel.setText(fuelLevelString);
        }

        ImageView iv = (ImageView) findViewById(R.id.book_icon_imageView);
        ImageLoaderTools.loadImageForReservationOffer(this, offer, iv);
    }

    /**
     * Builds one message from the offer's Warning check results: a title, then a line starting
     * with "-" for each result. The summary entry is removed so it is not listed. With two
     * warnings the message is the title plus two lines. With no warnings it returns null, which
     * onBookClicked takes as "post without a comment".
     */
    private String getWarnings() {

        ArrayList<CheckResult> checkResults = offer.getCheckResultsForCheckResultType(CheckResultType.Warning);
        String message = null;
        if (!checkResults.isEmpty()) {
            message = getString(R.string.reservation_callcentercomment_title);
            checkResults.remove(CheckResult.summary);
            for (CheckResult cr : checkResults) {
                message = message + "\n-";
                message = message + getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
            }
        }

        return message;
    }

    /**
     * Location updates have no effect on this screen.
     */
    @Override
    protected void onUpdateLocation(Location location) {
    }

    /**
     * Creates five parameter fields (driver, ride sharing, destination, remark, insurance) and
     * hands them with the provider's custom fields to a FieldViewHolder. The holder places them in
     * book_additional_fields. Ride sharing starts at the provider default, destination and remark
     * start empty, and insurance starts off.
     */
    private void initializeParameterViews(List<Driver> drivers) {
        ArrayList<ParameterFieldView> fieldsBeforeCustomFields = new ArrayList<ParameterFieldView>();

        boolean rideSharing = getProviderConfiguration().getReservationDetails().isRidesharingAcceptDefault();
        String destination = "";
        String remark = "";
        boolean insurance = false;

        Driver preSelectedDriver = null;

        // The customer's main driver is preselected. If no driver matches, nothing is preselected.
        // If several drivers share the id, the last match wins.
        if (getSelectedCustomer().getMainDriverId() != null) {
            for (Driver driver : drivers) {
                if (driver.getId().equals(getSelectedCustomer().getMainDriverId())) {
                    preSelectedDriver = driver;
                }
            }
        }

        // Selecting a driver re-requests the same offer and times for that driver, so the result
        // comes back through openOffer.
        driverField = new ListParameterFieldView<Driver>(drivers, this, preSelectedDriver, getString(R.string.driver_desc), ParameterFieldType.driver, getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(), true, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                makeReservation(offer, offer.getFrom(), offer.getUntil(), bookDataWrapper.getDefaultBookingTypeId(), driverField.getValue().getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        fieldsBeforeCustomFields.add(driverField);

        CheckParameterFieldView rideSharingField = new CheckParameterFieldView(this, getString(R.string.rideshare_desc), getString(R.string.rideshare_value), ParameterFieldType.availableForRideSharing, rideSharing, getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), true);
        fieldsBeforeCustomFields.add(rideSharingField);
        // The destination field is linked to rideSharingField and carries its own error text. Its
        // visibility comes from the provider's ride-sharing destination behaviour.
        TextParameterFieldView destinationField = new TextParameterFieldView(this,
                getString(R.string.destination_desc),
                rideSharingField,
                getString(R.string.destination_error),
                true, ParameterFieldType.destination, destination, "", true,
                getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(), true);

        fieldsBeforeCustomFields.add(destinationField);

        // The remark field has no linked field and no error text. Its visibility comes from the
        // reservation configuration.
        TextParameterFieldView remarkField = new TextParameterFieldView(this, getString(R.string.remark_desc), null, null, false, ParameterFieldType.externalRemark, remark, "", true, getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark(), true);
        fieldsBeforeCustomFields.add(remarkField);

        CheckParameterFieldView insuranceField = new CheckParameterFieldView(this, getString(R.string.insurance_desc), getString(R.string.insurance_value), ParameterFieldType.insuranceType, insurance, getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(), true);
        fieldsBeforeCustomFields.add(insuranceField);

        // No fields follow the custom fields, so this list stays empty.
        ArrayList<ParameterFieldView> fieldsAfterCustomFields = new ArrayList<ParameterFieldView>();

        LinearLayout ll = (LinearLayout) findViewById(R.id.book_additional_fields);
        // Cleared first, so the fields are never added twice.
        ll.removeAllViews();

        fieldsHolder = new FieldViewHolder(fieldsBeforeCustomFields, getProviderConfiguration().getCustomFields(), fieldsAfterCustomFields, null, this, ll, true);

        // Captured here, after showOffer has run, so tv_addInfo is already set.
        labelColor = tv_addInfo.getTextColors();

        // Ends the loading state that onBaseInitialized starts when it has to fetch the drivers.
        setLoading(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwards the resume to MapView, as onCreate explains.
        mapView.onResume();

    }

    @Override
    public void onStart() {

        super.onStart();

        // ACTION_TIME_TICK is broadcast once a minute. For a free-floating offer, each tick
        // therefore moves the booking window forward through updateOffer.
        _broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
                    updateOffer();
                }
            }
        };

        registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Skips unregistering when onStart never created the receiver.
        if (_broadcastReceiver != null ) {
            unregisterReceiver(_broadcastReceiver);
        }
    }

    /**
     * Re-requests this offer for the selected driver. A free-floating offer is moved to a window
     * that starts now and lasts the hands-on time. For example, at 10:00 with 15 minutes that is
     * 10:00 to 10:15. Other offers keep their own from/until. Until initializeParameterViews has
     * built driverField (the drivers may still be loading or have failed), nothing is requested.
     */
    private void updateOffer() {
        if (driverField == null) {
            return;
        }
        if (isFreeFloatingOnly()) {
            makeReservation(offer, new Date(), DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate(), bookDataWrapper.getDefaultBookingTypeId(), driverField.getValue().getId());
        } else {
            makeReservation(offer, offer.getFrom(), offer.getUntil(), bookDataWrapper.getDefaultBookingTypeId(), driverField.getValue().getId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to MapView.
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Forwards the destroy to MapView.
        mapView.onDestroy();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    /**
     * Takes the drivers from the selected customer first, then from the cache, and only fetches
     * them when both are missing. A fetched list is cached before the fields are built. If the
     * fetch fails, onError runs, the fields are never built, and booking stays disabled.
     */
    @Override
    protected void onBaseInitialized() {

        if (getSelectedCustomer().getDrivers() != null) {
            initializeParameterViews(getSelectedCustomer().getDrivers());
        } else if (CacheAdapter.getDrivers(this) == null) {
            setLoading(true);

            GetDrivers getDrivers = new GetDrivers(getRequestParameter(), getSelectedCustomer().getId()) {
                @Override
                protected void deliverResponse(ListResponse<Driver> response) {
                    setLoading(false);
                    CacheAdapter.setDrivers(BookActivity.this, response.getListData());
                    initializeParameterViews(response.getListData());
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    BookActivity.this.onError(error);
                }
            };
            addRequestToQueue(getDrivers);

        } else {
            initializeParameterViews(CacheAdapter.getDrivers(this));
        }
    }

    /**
     * A free-floating offer is first re-requested for the current window, and confirmation resumes
     * in openOffer through bookClicked. Other offers go straight to confirmation.
     */
    public void onConfirmReservationClicked(View view) {

        // Without the drivers the fields were never built, so there is nothing to book.
        if (fieldsHolder == null) {
            return;
        }
        if (isFreeFloatingOnly()) {
            bookClicked = true;
            updateOffer();
        } else {
            doConfirm();
        }
    }

    /**
     * The dialog appears only when the configuration enables it and the "showBookConfirm"
     * preference is still true. Ticking the checkbox disables No, so a dialog that will not be
     * shown again can only be accepted.
     */
    private void doConfirm() {
        setLastUIAction("onConfirmReservationClicked");

        if (getRuntimeConfiguration().getGeneralConfiguration().getShowBookConfirmation() && getSecurePreferences().getBoolean("showBookConfirm", true)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this, getDialogStyle());
            alertIsChecked = false;
            builder.setTitle(getString(R.string.book_book_confirm_dialog_title));


            builder.setMultiChoiceItems(R.array.do_not_show_again_array, null,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which,
                                            boolean isChecked) {
                            try {
                                alertIsChecked = isChecked;
                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
                            } catch (Exception e) {

                            }
                        }
                    });


            builder.setPositiveButton(R.string.general_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Stores the inverse of the checkbox, so a ticked box turns this
                            // dialog off for later bookings.
                            getSecurePreferences().edit().putBoolean("showBookConfirm", !alertIsChecked).apply();

                            dialog.dismiss();
                            confirmReservation();
                        }
                    });

            builder.setNegativeButton(R.string.general_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert = builder.create();
            alert.show();
        } else {
            confirmReservation();
        }

    }

    /**
     * Marks this as a plain booking for BookResult before the fields are validated and posted.
     */
    private void confirmReservation() {
        startDirect = false;

        onBookClicked();

        log("Confirmed reservation");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the back transition after the default back handling has run.
        useBackTransition();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept so that onGeoFencesReady and onLocationPermissionGranted can draw on the map later.
        this.googleMap = googleMap;

        // Without permission the my-location layer stays off until onLocationPermissionGranted
        // turns it on.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        final LatLng position = getPosition();
        if (position != null) {
            marker = googleMap.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForItem(true)));

            // Centres the camera at zoom level 14 on the marker.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
        }

        // Loading the geofence waits for the map view's first layout. The listener removes itself
        // so the load runs only once. Versions before Jelly Bean need the older removal method.
        mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                if (offer.getLocation().hasGeoFence()) {
                    loadGeoFence(offer.getLocation().getId());
                }
            }
        });
    }

    /**
     * Falls back to the intent's offer when the field is still null.
     */
    @Nullable
    private LatLng getPosition() {
        if (offer == null) {
            offer = (ReservationOffer) getIntent().getSerializableExtra(EXTRA_RESERVATION_OFFER);
        }

        LatLng position = null;

        // The item's own position is used when the offer is item-booked, the item is not in use
        // with an up-to-date GPS position, and it has a trip end position or the offer is
        // free-floating. In that case a free-floating item without a trip end position gives null,
        // which means no marker and no navigation. In every other case the location's position is
        // used.
        if (!isClassbooked() && offer.getItem().getIsItemNotInUseAndGpsPositionUpToDate()  && (offer.getItem().getLatestTripEndPosition() != null || isFreeFloatingOnly())) {

            if (offer.getItem().getLatestTripEndPosition() != null) {
                position = offer.getItem().getLatestTripEndPosition().toLatLng();
            }
        } else {
            position = offer.getLocation().getPosition().toLatLng();
        }

        return position;
    }

    /**
     * Paints the offer location's fence and passes the marker's position when a marker exists.
     */
    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();

        if (offer.getLocation().hasGeoFence()) {

            if (marker != null) {
                paintGeoFence(offer.getLocation().getId(), googleMap, marker.getPosition());
            } else {
                paintGeoFence(offer.getLocation().getId(), googleMap, null);
            }
        }
    }

    /**
     * Resets the labels of shown fields, then validates through checkFields. On failure, each
     * failed label turns red, the messages are joined as lines like "- a" then "- b", and the view
     * scrolls to 500 px below the first failed row before the error appears. When everything is
     * valid, warnings route through the comment dialog; without warnings the reservation is posted
     * directly.
     */
    public void onBookClicked() {

        Iterator<AbstractFieldView> fieldIterator = fieldsHolder.getAllFields().iterator();

        while (fieldIterator.hasNext()) {
            AbstractFieldView afv = fieldIterator.next();

            if (afv.isShown()) {
                afv.getLabelView().setTextColor(labelColor);
            }
        }

        ArrayList<AbstractFieldView> checkFields = fieldsHolder.checkFields();

        if (!checkFields.isEmpty()) {
            String errorMessage = "";
            boolean first = true;
            fieldIterator = checkFields.iterator();

            while (fieldIterator.hasNext()) {

                AbstractFieldView afv = fieldIterator.next();
                afv.getLabelView().setTextColor(getResources().getColor(android.R.color.holo_red_light));

                if (!first) {
                    errorMessage = errorMessage + "\n";
                }
                first = false;
                errorMessage = errorMessage + "- " + afv.checkValue();
            }

            if (scrollView == null) {
                scrollView = (ScrollView) findViewById(R.id.base_layout);
            }
            scrollView.smoothScrollTo(0, checkFields.get(0).getRow(false, true).getBottom() + 500);

            showError(errorMessage);
        } else {

            String warnings = getWarnings();

            if (warnings != null) {
                showCallcenterCommentDialog(warnings);
            } else {
                startPostReservationDataRequest(null);
            }
        }
    }

    /**
     * Ends loading before asking for a call-center comment, which the warnings make necessary.
     */
    private void showCallcenterCommentDialog(String warnings) {

        AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this, getDialogStyle());

        setLoading(false);

        builder.setTitle(R.string.book_callcentercomment_dialog_title);
        builder.setMessage(warnings);

        final AppCompatEditText input = new AppCompatEditText(BookActivity.this);
        input.setHint(R.string.book_callcentercomment_input_hint);

        int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);

        // The input has the material dialog padding on both sides, 10 px above and nothing below.
        builder.setView(input, padding, 10, padding, 0);

        // The OK listener is left null here and set in onShow instead. That way an empty comment
        // shows a toast and keeps the dialog open rather than dismissing it.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setLoading(false);
            }
        });

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String value = input.getText().toString();

                        if (!value.isEmpty()) {
                            startPostReservationDataRequest(value);
                            alertDialog.dismiss();
                        } else {
                            Toast.makeText(BookActivity.this, R.string.book_callcenter_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Collects every field's value. Custom fields go into a map keyed by field number, and
     * parameter fields go into PostReservationData by type. The insurance checkbox becomes
     * TripInsurance or NoInsurance. A null comment leaves that property unset. On success,
     * onReservationPosted receives the new id.
     */
    private void startPostReservationDataRequest(String callcenterComment) {

        log("startPostReservationDataRequest (" + callcenterComment + ")");

        PostReservationData postReservationData = new PostReservationData();

        HashMap<Integer, CustomFieldValue> customFieldValues = new HashMap<Integer, CustomFieldValue>();

        for (AbstractFieldView cfv : fieldsHolder.getAllFields()) {
            if (cfv instanceof CustomFieldView) {
                customFieldValues.put(((CustomFieldView) cfv).getCustomField().getFieldNumber(), ((CustomFieldView) cfv).getValue());
            }

            if (cfv instanceof ParameterFieldView) {

                ParameterFieldType type = ((ParameterFieldView) cfv).getType();
                // Only these five types are copied; a parameter field of any other type adds
                // nothing.
                switch (type) {

                    case availableForRideSharing: {
                        // The value is unboxed, so this field's value must be a non-null Boolean.
                        postReservationData.setAvailableForRideSharing((boolean) cfv.getValue());
                        break;
                    }
                    case destination: {
                        postReservationData.setDestination((String) cfv.getValue());
                        break;
                    }
                    case driver: {
                        postReservationData.setDriver((Driver) cfv.getValue());
                        break;
                    }
                    case externalRemark: {
                        postReservationData.setExternalRemark((String) cfv.getValue());
                        break;
                    }
                    case insuranceType: {
                        postReservationData.setInsuranceType(((boolean) cfv.getValue()) ? InsuranceType.TripInsurance : InsuranceType.NoInsurance);
                        break;
                    }
                }
            }
        }

        if (callcenterComment != null) {
            postReservationData.setCallcenterComment(callcenterComment);
        }

        postReservationData.setCustomFieldValues(customFieldValues);

        showProgressDialog(R.string.general_please_wait);
        setLoading(true);

        postReservationData.setOfferId(offer.getId());

        PostReservation postReservation = new PostReservation(getRequestParameter(), postReservationData) {

            @Override
            protected void deliverResponse(int reservationId) {
                onReservationPosted(reservationId);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                BookActivity.this.onError(error);
            }
        };

        addRequestToQueue(postReservation);
    }

    /**
     * Logs the response's Request-Id header when a network response exists. It closes the progress
     * dialog and clears both tap flags before the base class reports the error.
     */
    @Override
    public void onError(RequestError requestError) {
        log("onError: " + requestError);
        if (requestError.getVolleyError() != null && requestError.getVolleyError().networkResponse != null) {
            log(requestError.getVolleyError().networkResponse.headers.get("Request-Id"));
        }
        hideProgressDialog();
        // A refresh that a tap started and that failed leads into no confirmation later.
        bookClicked = false;
        startDirectClicked = false;
        super.onError(requestError);
    }

    /**
     * The post returns only an id, so the full reservation is fetched before leaving the screen.
     */
    private void onReservationPosted(int reservationId) {
        GetReservation getReservation = new GetReservation(getRequestParameter(), reservationId) {
            @Override
            protected void deliverResponse(Reservation response) {
                backToStartWithReservation(response);
            }

            @Override
            public void deliverRequestError(RequestError error) {
                BookActivity.this.onError(error);
            }
        };

        addRequestToQueue(getReservation);
    }

    /**
     * Records the event and adds the reservation locally. It then starts MainActivity as a new,
     * cleared task with a BookResult that carries startDirect, so the booking screens drop out of
     * the back stack.
     */
    private void backToStartWithReservation(Reservation response) {

        logEvent("Reservation", "Placed", "reservationId: " + response.getId().toString());

        BookResult bookResult = new BookResult(response, startDirect);

        hideProgressDialog();

        addReservation(response);

        Intent i = new Intent(this, MainActivity.class);
        i.putExtra(EXTRA_BOOK_RESULT, bookResult);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

        useBackTransition();
    }

    /**
     * Only sets the flag and refreshes the offer. startDirectly runs later, from openOffer, with
     * the fresh offer.
     */
    public void onStartDirectClicked(View view) {

        startDirectClicked = true;

        updateOffer();
    }

    private void startDirectly() {

        // An item without a latest trip end position is checked against its location, as on the
        // details screen.
        final LatLng position = offer.getItem().getLatestTripEndPosition() != null
                ? offer.getItem().getLatestTripEndPosition().toLatLng() : offer.getLocation().getPosition().toLatLng();

        // Follows the same dialog and checkbox pattern as doConfirm, using the
        // "showStartDirectConfirm" preference. After yes, or when no dialog is shown, a Standalone
        // distance check against the position runs. Success continues in
        // onDistanceCheckSuccessful.
        if (getRuntimeConfiguration().getGeneralConfiguration().getShowStartDirectlyConfirmation() && getSecurePreferences().getBoolean("showStartDirectConfirm", true)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(BookActivity.this, getDialogStyle());
            alertIsChecked = false;
            builder.setTitle(getString(R.string.book_start_directly_confirm_dialog_title));


            builder.setMultiChoiceItems(R.array.do_not_show_again_array, null,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which,
                                            boolean isChecked) {
                            try {
                                alertIsChecked = isChecked;
                                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(!isChecked);
                            } catch (Exception e) {

                            }
                        }
                    });


            builder.setPositiveButton(R.string.general_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Stores the inverse of the checkbox, so a ticked box turns this
                            // dialog off for later starts.
                            getSecurePreferences().edit().putBoolean("showStartDirectConfirm", !alertIsChecked).apply();

                            dialog.dismiss();
                            doDistanceCheck(DeviceType.Standalone, position);
                        }
                    });

            builder.setNegativeButton(R.string.general_no,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alert = builder.create();
            alert.show();
        } else {
            doDistanceCheck(DeviceType.Standalone, position);
        }

    }

    @Override
    public void onDistanceCheckSuccessful() {
        super.onDistanceCheckSuccessful();

        // Set before onBookClicked so the BookResult built after posting carries it. If validation
        // fails, it stays true until confirmReservation sets it back to false.
        startDirect = true;

        onBookClicked();
    }

    /**
     * Switches between the category remark text and its info icon, so only one of them is visible
     * at a time. Nothing happens when the category has no remark, or before showOffer has set
     * tv_category_remark.
     */
    public void onCategoryClicked(View view) {
        try {
            if (tv_category_remark != null) {

                if (offer.getCategory().hasRemark()) {

                    View infoView = findViewById(R.id.book_imageView_category_info);
                    if (tv_category_remark.getVisibility() == View.VISIBLE) {
                        tv_category_remark.setVisibility(View.GONE);
                        infoView.setVisibility(View.VISIBLE);
                    } else {
                        tv_category_remark.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();

        // The map may not have arrived yet. In that case onMapReady enables the layer itself,
        // because by then the permission is held.
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Switches between the location remark and its info icon, the same way onCategoryClicked does
     * for the category.
     */
    public void onLocationClicked(View view) {
        try {
            if (tv_location_remark != null) {
                if (offer.getLocation().hasRemark()) {

                    View infoView = findViewById(R.id.book_imageView_location_info);
                    if (tv_location_remark.getVisibility() == View.VISIBLE) {
                        tv_location_remark.setVisibility(View.GONE);
                        infoView.setVisibility(View.VISIBLE);
                    } else {
                        tv_location_remark.setVisibility(View.VISIBLE);
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void loadImage(ImageView imageView) {

        // Loads the same offer image that showOffer puts in the header.
        ImageLoaderTools.loadImageForReservationOffer(this, offer, imageView);
    }

    @Override
    protected EstimateResult getEstimateResult() {

        // Gives the base class no estimate; this screen keeps its own in estimateResult.
        return null;
    }

    /**
     * Changing times applies only to offers that are not free-floating. The parameters screen
     * opens with the current times and without customer selection. It receives the last chosen
     * distance, or the intent's EXTRA_KM with 0 as the default.
     */
    public void onTimesClicked(View view) {

        if (!isFreeFloatingOnly()) {
            Intent i = new Intent(BookActivity.this, BookingParametersActivity.class);
            i.putExtra(BookingParametersActivity.EXTRA_DATE_START, offer.getFrom());
            i.putExtra(BookingParametersActivity.EXTRA_DATE_END, offer.getUntil());
            i.putExtra(BookingParametersActivity.EXTRA_SHOW_CUSTOMER_SELECTION, false);

            if (lastUsedKM != -1) {
                i.putExtra(BookingParametersActivity.EXTRA_KM, lastUsedKM);
            } else {
                i.putExtra(BookingParametersActivity.EXTRA_KM, getIntent().getIntExtra(EXTRA_KM, 0));
            }

            startActivityForResult(i, REQUEST_CODE_TIMES);
            useSlideUpTransition();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_TIMES && resultCode == RESULT_OK) {
            Date start = (Date) intent.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
            Date end = (Date) intent.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
            // Stored before the dates are checked, so the distance is kept even when the offer is
            // not re-requested. A missing value becomes 0.
            lastUsedKM = intent.getIntExtra(BookingParametersActivity.EXTRA_KM, 0);

            // The offer is re-requested only when both dates came back and the drivers are known.
            if (start != null && end != null && driverField != null) {
                // The result comes back through openOffer, openOffers or onOffersEmpty.
                makeReservation(offer, start, end, bookDataWrapper.getDefaultBookingTypeId(), driverField.getValue().getId());
            }

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onOffersEmpty() {

        // Offers that are not free-floating keep the current offer and show an error. For a
        // free-floating offer, the item id goes back on the launch intent with
        // RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE, and the screen closes.
        if (!isFreeFloatingOnly()) {
            showError(R.string.edit_reservation_changes_not_possible);
            hideProgressDialog();
        } else {

            Intent intent = getIntent();
            intent.putExtra(EXTRA_ITEM_ID, offer.getItem().getId());
            setResult(RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE, intent);

            finish();
        }
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {

        // Only a single matching offer is opened. Zero or several offers show the same error as
        // onOffersEmpty.
        if (offersToOpen.size() == 1) {
            openOffer(offersToOpen.get(0));
        } else {
            showError(R.string.edit_reservation_changes_not_possible);
            hideProgressDialog();
        }
    }

    /**
     * Called with each refreshed offer. bookClicked is checked before startDirectClicked, so if
     * both are set, booking wins. A flag is cleared as it leads into its confirmation, so later
     * refreshes only reload the estimate; the refresh's progress dialog closes before it.
     */
    @Override
    public void openOffer(ReservationOffer offer) {
        this.offer = offer;

        if (bookClicked) {
            bookClicked = false;
            hideProgressDialog();
            doConfirm();
        } else if (startDirectClicked) {
            startDirectClicked = false;
            hideProgressDialog();
            startDirectly();
        } else {
            // Requests an estimate for the new offer's category, times and lastUsedKM, which is -1
            // when no distance was chosen. Success and failure both redraw through showOffer, and
            // a failure hides the price row.
            GetCostEstimates getCostEstimates = new GetCostEstimates(getRequestParameter(), getSelectedCustomer(), "" + offer.getCategory().getId(), offer.getFrom(), offer.getUntil(), lastUsedKM, false) {

                @Override
                public void deliverRequestError(RequestError requestError) {

                    estimateResult = null;
                    showOffer();

                }

                @Override
                protected void deliverResponse(EstimateResult response) {

                    estimateResult = response;
                    showOffer();
                }
            };

            addRequestToQueue(getCostEstimates);
        }
    }

    @Override
    public StyleType getStyleType() {
        // This screen always uses the normal style.
        return StyleType.normal;
    }
}
