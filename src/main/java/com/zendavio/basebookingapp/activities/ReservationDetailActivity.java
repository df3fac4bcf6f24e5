/*
 * Shows one reservation taken from the intent and keeps it current: a GetReservation request
 * replaces it, and each render re-arms a 30 second reload on the handler. While the activity is
 * resumed, a 5 second Timer re-runs initializeButtons, so the buttons follow the clock between
 * reloads. If the item is already opened and the screen is not in in-drive mode, the render hands
 * the reservation to DriveActivity instead of drawing it. Starting a reservation runs a chain of
 * callbacks: distance check, then the question definitions, then a posted virtual card swipe, then
 * StartEndReservationActivity. The map, the marker and the geofence share the map and marker
 * fields with navigation.
 */
package com.zendavio.basebookingapp.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.custom_fields.CheckParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.FieldViewHolder;
import com.zendavio.basebookingapp.custom_fields.ListParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.ParameterFieldView;
import com.zendavio.basebookingapp.custom_fields.TextParameterFieldView;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationBehaviour;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.ReservationShorteningType;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.enums.VscAction;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.PostVirtualCardSwipe;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ReservationDetailActivity extends AbstractLocationListenerActivity implements OnMapReadyCallback {

    /**
     * Intent extra that holds the serialized Reservation. It is required, because onCreate reads
     * its id straight away.
     */
    public static final String EXTRA_RESERVATION = "reservation";
    /**
     * When true, the details are always rendered even for an opened item, the whole button bar is
     * hidden, the map gets no marker, and back uses the slide-down transition.
     */
    public static final String EXTRA_IN_DRIVE = "in_drive";
    public static final String EXTRA_JUST_CREATED = "just_created";
    /**
     * When true, onCreate goes straight into the start flow; it takes precedence over the
     * just-created message.
     */
    public static final String EXTRA_START_DIRECT = "startDirect";
    /**
     * Request codes for the edit and delete activities; onActivityResult matches them against the
     * result codes of those activities.
     */
    private static final int REQUEST_EDIT_RESERVATION = 44;
    private static final int REQUEST_DELETE_RESERVATION = 55;
    /**
     * Delay in milliseconds before the next automatic reload. Every render removes and re-posts
     * it, so the countdown restarts after each refresh.
     */
    public static final int RESERVATION_RELOAD_TIME = 30000;
    /**
     * Used as both the initial delay and the period of the button timer, in milliseconds.
     */
    public static final int BUTTON_RELOAD_PERIOD = 5000;
    private Handler handler;
    private Reservation reservation;
    /**
     * Null means not yet computed; isReservationUsageStateVisible fills it on first use and never
     * reads the configuration again.
     */
    private Boolean reservationUsageStateVisible;
    /**
     * These remark views are only looked up by showReservationData in the branches that show them.
     * They stay null until then, which is why the click handlers check them for null.
     */
    private TextView tv_usage_state_remark;
    private TextView tv_location_remark;
    private TextView tv_category_remark;
    private TextView tv_usage_state;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Reassigned whenever showPositionOnMap adds a marker. Navigation and geofence painting read
     * its position.
     */
    private Marker marker;
    /**
     * Created in onResume and cancelled in onPause. A cancelled Timer cannot schedule again, so
     * each resume makes a new one.
     */
    private Timer timer;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Rebuilt from scratch on every call to initializeParameterViews.
     */
    private ArrayList<ParameterFieldView> fieldsBeforeCustomFields;
    private AppCompatButton deleteButton;

    /**
     * Posted on the main-thread handler, so reload and the UI work it triggers run on the UI
     * thread.
     */
    private Runnable timedTask = new Runnable() {

        @Override
        public void run() {
            reload();
        }

    };

    @SuppressLint("WrongViewCast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_detail);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.reservation_detail_swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.accent);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        // Decided once here, because the visibility flag is cached for the lifetime of the
        // activity.
        if (isReservationUsageStateVisible()) {
            findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.reservation_detail_layout_usage_state).setVisibility(View.GONE);
        }
        handler = new Handler();
        // The reservation from the intent is used until a reload or an edit result replaces it;
        // the next line dereferences it.
        reservation = (Reservation) getIntent().getSerializableExtra(EXTRA_RESERVATION);
        enrichCrashlytics("lastUsedReservationId", reservation.getId());
        mapView = (MapView) findViewById(R.id.reservation_detail_mapView_map);
        // A MapView needs every lifecycle call forwarded; this one pairs with the forwarding in
        // onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy.
        mapView.onCreate(savedInstanceState);
        // onMapReady arrives later, either before or after the first render, so both it and
        // showReservationData call showPositionOnMap.
        mapView.getMapAsync(this);
        deleteButton = (AppCompatButton) findViewById(R.id.reservation_detail_button_delete);
        // Tints the icons of all five action buttons with the same borderless icon colour.
        Tools.paintImageInView(deleteButton, getResources().getColor(R.color.borderless_button_icon));
        Tools.paintImageInView(findViewById(R.id.reservation_detail_button_start), getResources().getColor(R.color.borderless_button_icon));
        Tools.paintImageInView(findViewById(R.id.reservation_detail_button_edit), getResources().getColor(R.color.borderless_button_icon));
        Tools.paintImageInView(findViewById(R.id.reservation_detail_button_navigate), getResources().getColor(R.color.borderless_button_icon));
        Tools.paintImageInView(findViewById(R.id.reservation_detail_button_more), getResources().getColor(R.color.borderless_button_icon));
        // The view argument is unused by the handler, so null is passed. This runs before
        // onBaseInitialized has rendered anything.
        if (getIntent().getBooleanExtra(EXTRA_START_DIRECT, false)) {
            onStartReservationClicked(null);
        } else if (getIntent().getBooleanExtra(EXTRA_JUST_CREATED, false)) {
            showInfo(R.string.reservation_created_message);
        }
    }

    /**
     * Location updates are not used on this screen; the empty override only satisfies the base
     * class.
     */
    @Override
    protected void onUpdateLocation(Location location) {
        // NOP
    }

    private void reload() {
        setLastUIAction("reload");
        // With pull-to-refresh the spinner is already showing; setLoading would otherwise also set
        // the swipe container to refreshing.
        if (!swipeContainer.isRefreshing()) {
            setLoading(true);
        }
        GetReservation getReservationRequest = new GetReservation(getRequestParameter(), reservation.getId()) {

            @Override
            public void deliverRequestError(RequestError error) {
                // A 404 means the reservation no longer exists, so it is treated like a deletion.
                // Any exception while reading the status, for example when the error carries no
                // network response, lands in the empty catch and falls through to onError.
                try {
                    if (error.getVolleyError().networkResponse.statusCode == 404) {
                        onReservationDeleted();
                        return;
                    }
                } catch (Exception e) {
                }
                onError(error);
            }

            @Override
            protected void deliverResponse(Reservation response) {
                // A cancelled reservation is dropped from the shared list and the screen closes
                // with the deleted result.
                if (response.getState() == ReservationStateType.Cancelled) {
                    removeReservation(response);
                    onReservationDeleted();
                } else {
                    // Removing before adding keeps a single copy of the reservation in the shared
                    // list; the list is then re-sorted and the screen re-rendered.
                    reservation = response;
                    removeReservation(response);
                    addReservation(response);
                    sortReservations();
                    showReservationData();
                }
            }

        };
        addRequestToQueue(getReservationRequest);
    }

    private void showReservationData() {
        // Rendering happens only in in-drive mode or while the item is not opened; otherwise the
        // else branch forwards to DriveActivity.
        if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false) || !Tools.isItemOpened(reservation)) {
            if (getRuntimeConfiguration().getReservationConfiguration().getShowReservationId()) {
                setTitle(MessageFormat.format(getString(R.string.reservation_detail_title_with_id), reservation.getId().toString()));
            } else {
                setTitle(R.string.reservation_detail_title);
            }
            // Removing first leaves at most one pending reload on the handler, whatever number of
            // renders happen.
            handler.removeCallbacks(timedTask);
            handler.postDelayed(timedTask, RESERVATION_RELOAD_TIME);
            invalidateOptionsMenu();
            ImageView iv = (ImageView) findViewById(R.id.reservation_detail_imageView);
            ImageLoaderTools.loadImageForReservation(this, reservation, iv);
            TextView tv_title = (TextView) findViewById(R.id.reservation_detail_textView_title);
            TextView tv_category = (TextView) findViewById(R.id.reservation_detail_textView_category);
            TextView tv_add_info = (TextView) findViewById(R.id.reservation_detail_textView_add_info);
            // Decides whether the heading names the item, with its remark and an optional category
            // row, or only the category.
            if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation)) {
                String title = reservation.getItem().getName();
                // The licence plate is appended only when it is non-empty; for example "Golf" with
                // plate "ZH 123" becomes "Golf (ZH 123)".
                if (reservation.getItem().getLicencePlate() != null && !reservation.getItem().getLicencePlate().isEmpty()) {
                    title += " (" + reservation.getItem().getLicencePlate() + ")";
                }
                tv_title.setText(title);
                if (reservation.getItem().hasRemark()) {
                    tv_add_info.setText(reservation.getItem().getRemark());
                    tv_add_info.setVisibility(View.VISIBLE);
                } else {
                    tv_add_info.setVisibility(View.GONE);
                }
                if (getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
                    findViewById(R.id.reservation_detail_layout_category).setVisibility(View.VISIBLE);
                    tv_category.setText(reservation.getCategory().getName());
                    tv_category_remark = (TextView) findViewById(R.id.reservation_detail_textView_category_remark);
                    // The info icon appears only when there is a remark; the remark text stays
                    // hidden until onCategoryClicked toggles it.
                    View infoView = findViewById(R.id.reservation_detail_imageView_category_info);
                    if (reservation.getCategory().hasRemark()) {
                        tv_category_remark.setText(reservation.getCategory().getRemark());
                        paintInfoBubble(infoView);
                        infoView.setVisibility(View.VISIBLE);
                    } else {
                        infoView.setVisibility(View.GONE);
                    }
                } else {
                    findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);
                }
            } else {
                tv_title.setText(reservation.getCategory().getName());
                findViewById(R.id.reservation_detail_layout_category).setVisibility(View.GONE);
                if (reservation.getCategory().hasRemark()) {
                    tv_add_info.setText(reservation.getCategory().getRemark());
                    tv_add_info.setVisibility(View.VISIBLE);
                } else {
                    tv_add_info.setVisibility(View.GONE);
                }
            }
            // Does nothing until onMapReady has stored the map.
            showPositionOnMap();
            if (isReservationUsageStateVisible()) {
                tv_usage_state = (TextView) findViewById(R.id.reservation_detail_textView_usage_state);
                InternalUsageState usageState = Tools.getRealUsageStateForReservation(reservation);
                tv_usage_state.setText(Tools.getMessageForUsageState(this, usageState));
                tv_usage_state_remark = (TextView) findViewById(R.id.reservation_detail_textView_usage_state_remark);
                tv_usage_state_remark.setText(Tools.getMessageForUsageStateDesc(this, usageState));
                // The badge background must be a GradientDrawable, otherwise this cast throws; its
                // fill and the text colour both follow the usage state.
                GradientDrawable gradientDrawable = (GradientDrawable) tv_usage_state.getBackground();
                gradientDrawable.setColor(Tools.getBackColorForUsageState(this, usageState));
                tv_usage_state.setTextColor(Tools.getFrontColorForUsageState(this, usageState));
                paintInfoBubble(findViewById(R.id.reservation_detail_imageView_usage_state_info));
            }
            // Reservations that are only free floating have no station to show, so the location
            // row is dropped.
            if (isFreeFloatingOnly()) {
                findViewById(R.id.reservation_detail_layout_location).setVisibility(View.GONE);
            } else {
                findViewById(R.id.reservation_detail_layout_location).setVisibility(View.VISIBLE);
                TextView tv_location = (TextView) findViewById(R.id.reservation_detail_textView_location);
                tv_location.setText(reservation.getLocation().getName() + "\n" + reservation.getCity().getName());
                tv_location_remark = (TextView) findViewById(R.id.reservation_detail_textView_location_remark);
                View infoView = findViewById(R.id.reservation_detail_imageView_location_info);
                if (reservation.getLocation().hasRemark()) {
                    tv_location_remark.setText(reservation.getLocation().getRemark());
                    paintInfoBubble(infoView);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
            TextView tv_start = (TextView) findViewById(R.id.reservation_detail_textView_start_value);
            tv_start.setVisibility(View.VISIBLE);
            TextView tv_end = (TextView) findViewById(R.id.reservation_detail_textView_end_value);
            tv_end.setVisibility(View.VISIBLE);
            View layoutStart = findViewById(R.id.reservation_detail_layout_start);
            layoutStart.setVisibility(View.VISIBLE);
            View layoutEnd = findViewById(R.id.reservation_detail_layout_end);
            layoutEnd.setVisibility(View.VISIBLE);
            // A free-floating reservation that is still running shows one relative time. Before
            // use it shows only the end, and once used it shows only the start.
            if (isFreeFloatingOnly() && !Tools.isReservationOver(reservation)) {
                // hide start time or end time depending on if started or not
                if (reservation.getUsageState() == UsageStateType.NotInUseYet) {
                    layoutStart.setVisibility(View.GONE);
                    tv_end.setText(formatRelativeDateTimeSpan(new DateTime(reservation.getUntilUtc(), DateTimeZone.UTC).toDate()));
                } else {
                    layoutEnd.setVisibility(View.GONE);
                    tv_start.setText(formatRelativeDateTimeSpan(new DateTime(reservation.getFromUtc(), DateTimeZone.UTC).toDate()));
                }
            } else {
                // In every other case both ends are shown as an absolute date plus the device's
                // locale time format.
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
                tv_start.setText(formatDateOnly(reservation.getFrom()) + " " + timeFormat.format(reservation.getFrom()));
                tv_end.setText(formatDateOnly(reservation.getUntil()) + " " + timeFormat.format(reservation.getUntil()));
            }
            if (reservation.getMilage() != null) {
                TextView tv_mileage = (TextView) findViewById(R.id.reservation_detail_textView_mileage_value);
                // The value is scaled by 1000 before formatting, so a mileage of 12.5 is passed to
                // formatMileage as 12500.
                tv_mileage.setText(Tools.formatMileage(this, reservation.getMilage().doubleValue() * 1000d));
                findViewById(R.id.reservation_detail_layout_mileage).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.reservation_detail_layout_mileage).setVisibility(View.GONE);
            }
            // Price appears only when prices are enabled in the configuration and the reservation
            // carries an actual price.
            if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && reservation.getActualPrice() != null) {
                TextView tv_price = (TextView) findViewById(R.id.reservation_detail_textView_price_value);
                tv_price.setText(Tools.formatMoneyAmount(reservation.getActualPrice().doubleValue(), getProviderConfiguration().getCurrencySymbol()));
                findViewById(R.id.reservation_detail_layout_price).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.reservation_detail_layout_price).setVisibility(View.GONE);
            }
            if (getRuntimeConfiguration().getReservationConfiguration().getReservationShowRemark() && reservation.getExternalRemark() != null && !reservation.getExternalRemark().isEmpty()) {
                TextView tv_remark = (TextView) findViewById(R.id.reservation_detail_textView_remark_value);
                tv_remark.setText(reservation.getExternalRemark());
                findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.reservation_detail_layout_remark).setVisibility(View.GONE);
            }
            // Parameter views come first; initializeParameterViews also ends the loading state
            // that reload started.
            initializeParameterViews();
            initializeButtons();
        } else {
            // The reservation is handed over and this activity finishes, so back does not return
            // to this detail screen.
            Intent i = new Intent(this, DriveActivity.class);
            i.putExtra(DriveActivity.EXTRA_RESERVATION, reservation);
            startActivity(i);
            useNextTransition();
            finish();
        }
    }

    private void initializeButtons() {
        log("initializeButtons");
        // In in-drive mode the whole button bar is hidden, but the labels and icons below are
        // still reset.
        boolean showButtons = true;
        if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
            showButtons = false;
        }
        Button startReservationButton = (Button) findViewById(R.id.reservation_detail_button_start);
        View editButton = findViewById(R.id.reservation_detail_button_edit);
        // Joda compares instants, so it does not matter that now is in the default zone while
        // these are in UTC.
        DateTime reservationEnd = new DateTime(reservation.getUntilUtc(), DateTimeZone.UTC);
        DateTime reservationStart = new DateTime(reservation.getFromUtc(), DateTimeZone.UTC);
        DateTime now = DateTime.now();
        View navigateButton = findViewById(R.id.reservation_detail_button_navigate);
        View moreButton = findViewById(R.id.reservation_detail_button_more);
        // The method runs again every 5 seconds, so each run first resets the defaults: more is
        // hidden, and delete and navigate are shown until later rules decide.
        moreButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        navigateButton.setVisibility(View.VISIBLE);
        // The keymanager device type gets its own label and icon; every other type, and a
        // reservation with no capabilities, gets the trip-start ones.
        if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            startReservationButton.setText(R.string.reservation_detail_km_start_reservation_button);
            startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_open_keymanager), null, null);
        } else {
            startReservationButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_action_start_trip), null, null);
            startReservationButton.setText(R.string.reservation_detail_start_reservation);
        }
        // setCompoundDrawablesWithIntrinsicBounds installs an untinted drawable, so the icon is
        // repainted afterwards. The text gets back the colour of its style; both are greyed again
        // below while the car cannot be opened yet.
        Tools.paintImageInView(findViewById(R.id.reservation_detail_button_start), getResources().getColor(R.color.borderless_button_icon));
        startReservationButton.setTextColor(getResources().getColor(R.color.borderless_button_icon));
        if (!showButtons) {
            findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
        } else {
            // With server behaviour, the opening and revoke times come from the server; without
            // it, legacy rules use a fixed 15-minute window around the start.
            ReservationBehaviour behaviour = reservation.getBehaviour();
            if (behaviour != null) {
                if (shouldShowStartButton(now, behaviour)) {
                    // Before the opening time the button stays visible and clickable but greyed; a
                    // click then only shows the "starts in" message.
                    if (now.isAfter(behaviour.getUtcTimeWhenCarCanBeOpened())) {
                        startReservationButton.setVisibility(View.VISIBLE);
                    } else {
                        startReservationButton.setVisibility(View.VISIBLE);
                        Tools.paintImageInView(startReservationButton, getResources().getColor(R.color.borderless_button_icon_disabled));
                        startReservationButton.setTextColor(getResources().getColor(R.color.borderless_button_text_disabled));
                    }
                } else {
                    startReservationButton.setVisibility(View.GONE);
                }
                // Edit and delete stay available until the server's revoke deadline.
                if (now.isBefore(behaviour.getUtcTimeUntilRevokePossible())) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
            } else {
                // Legacy rules hide start unless the user has the virtual card swipe right, the
                // end has not passed and the reservation is not over.
                startReservationButton.setVisibility(View.GONE);
                if (hasVCSRight() && now.isBefore(reservationEnd) && isReservationNotOver()) {

                    // For a 10:00 start, the button is active from 9:45. At 9:40 it is shown
                    // greyed. Free-floating reservations only show it while they are not yet in
                    // use.
                    if (isFreeFloatingOnly()) {
                        if (reservation.getUsageState() == UsageStateType.NotInUseYet) {
                            startReservationButton.setVisibility(View.VISIBLE);
                        }
                    } else if (now.isAfter(reservationStart.minusMinutes(15))) {
                        startReservationButton.setVisibility(View.VISIBLE);
                    } else {
                        startReservationButton.setVisibility(View.VISIBLE);
                        Tools.paintImageInView(startReservationButton, getResources().getColor(R.color.borderless_button_icon_disabled));
                        startReservationButton.setTextColor(getResources().getColor(R.color.borderless_button_text_disabled));
                    }

                }

                // don't allow editing for free floating
                if (now.isBefore(reservationStart.minusMinutes(15)) && isReservationNotOver() && !isFreeFloatingOnly()) {
                    deleteButton.setVisibility(View.VISIBLE);
                    editButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                }
            }
            // Whatever the rule set decided, free-floating reservations never offer editing.
            if (isFreeFloatingOnly()) {
                editButton.setVisibility(View.GONE);
            }

            // A finished free-floating reservation has no marker to navigate to.
            if (isFreeFloatingOnly() && Tools.isReservationOver(reservation)) {
                navigateButton.setVisibility(View.GONE);
            } else {
                navigateButton.setVisibility(View.VISIBLE);
            }

            // Counts the visible buttons to decide the bar layout.
            int visibleButtons = 0;
            if (editButton.getVisibility() == View.VISIBLE) {
                visibleButtons += 1;
            }
            if (startReservationButton.getVisibility() == View.VISIBLE) {
                visibleButtons += 1;
            }
            if (deleteButton.getVisibility() == View.VISIBLE) {
                visibleButtons += 1;
            }
            if (navigateButton.getVisibility() == View.VISIBLE) {
                visibleButtons += 1;
            }
            // With no buttons the bar is hidden. When all four are visible, delete and navigate
            // move into the bottom sheet behind more, so the bar shows edit, start and more.
            if (visibleButtons == 0) {
                findViewById(R.id.reservation_detail_layout_buttons).setVisibility(View.GONE);
            } else if (visibleButtons > 3) {
                deleteButton.setVisibility(View.GONE);
                navigateButton.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Start is offered only when all four conditions hold: the user has the swipe right, the
     * reservation is not over, now is before the until time, and the trip-shortening rule allows
     * it.
     */
    private boolean shouldShowStartButton(DateTime now, ReservationBehaviour behaviour) {
        boolean hasVcsRight = hasVCSRight();
        boolean isReservationNotOver = isReservationNotOver();
        // Compares against the until time's epoch milliseconds.
        boolean isNowBeforeReservationUntil = now.isBefore(reservation.getUntilUtc().getTime());
        boolean showStartIfShortenedAutomatically = true;
        // Any shortening type other than NoShortening blocks the button once the reservation has
        // been used before.
        if ((behaviour.getShorteningAfterTripFinished() != ReservationShorteningType.NoShortening)) {
            if (reservation.getUsageState() == UsageStateType.CurrentlyNotUsedButHasAlreadyBeenUsedBefore) {
                // Reservation is shortened after the trip, so it must not be opened again
                showStartIfShortenedAutomatically = false;
            }
        }
        return hasVcsRight && isReservationNotOver && isNowBeforeReservationUntil && showStartIfShortenedAutomatically;
    }

    private boolean isReservationNotOver() {
        return !Tools.isReservationOver(reservation);
    }

    /**
     * Expects the profile and its system user to be present.
     */
    private boolean hasVCSRight() {
        return getProfile().getSystemuser().hasVirtualCardSwipeRight();
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        // Keeps the pull-to-refresh spinner in sync with the base loading state.
        swipeContainer.setRefreshing(loading);
    }

    public void initializeParameterViews() {
        // Builds read-only fields that show the reservation's values, in a fixed order: driver,
        // ridesharing, destination, insurance, TAN. The custom fields follow after them.
        fieldsBeforeCustomFields = new ArrayList<>();
        boolean rideSharing = reservation.getAvailableForRideSharing();
        String destination = reservation.getDestination();
        // Insurance is shown as checked only for TripInsurance. The insurance type must be
        // non-null, because equals is called on it.
        boolean insurance = reservation.getInsuranceType().equals(InsuranceType.TripInsurance);

        ArrayList<Driver> drivers = new ArrayList<>();
        // The driver list holds only the reservation's current driver.
        drivers.add(reservation.getDriver());

        if (getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver()) {
            ListParameterFieldView<Driver> driverField = new ListParameterFieldView<>(drivers, this, reservation.getDriver(), getString(R.string.driver_desc), ParameterFieldType.driver, getRuntimeConfiguration().getReservationConfiguration().getReservationShowDriver(), true);
            fieldsBeforeCustomFields.add(driverField);
        }

        // Stays null when ridesharing is hidden; the destination field then receives null as its
        // related field.
        CheckParameterFieldView rideSharingField = null;
        if (getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible()) {
            rideSharingField = new CheckParameterFieldView(this, getString(R.string.rideshare_desc), getString(R.string.rideshare_value), ParameterFieldType.availableForRideSharing, rideSharing, getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isRideSharingVisible(), true);
            fieldsBeforeCustomFields.add(rideSharingField);
        }
        if (getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible()) {
            // The destination is shown only when it is non-empty, even if the field is configured
            // visible.
            if (destination != null && !destination.isEmpty()) {
                TextParameterFieldView destinationField = new TextParameterFieldView(this, getString(R.string.destination_desc), rideSharingField, getString(R.string.destination_error), true, ParameterFieldType.destination, destination, "", true, getProviderConfiguration().getReservationDetails().getRidesharingDestinationFieldBehaviour().isDestinationFieldVisible(), true);
                fieldsBeforeCustomFields.add(destinationField);

            }
        }

        if (getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible()) {
            CheckParameterFieldView insuranceField = new CheckParameterFieldView(this, getString(R.string.insurance_desc), getString(R.string.insurance_value), ParameterFieldType.insuranceType, insurance, getProviderConfiguration().getReservationDetails().isInsuranceFieldVisible(), true);
            fieldsBeforeCustomFields.add(insuranceField);
        }

        if (getRuntimeConfiguration().getReservationConfiguration().getShowTAN()) {
            if (reservation.getTan() != null && !reservation.getTan().isEmpty()) {
                // The TAN field is added only when it is enabled in the configuration and the
                // reservation has a non-empty TAN.
                TextParameterFieldView tanField = new TextParameterFieldView(this, getString(R.string.tan), null, "", true, null, reservation.getTan(), "", false, true, false);
                fieldsBeforeCustomFields.add(tanField);
            }
        }
        LinearLayout ll = (LinearLayout) findViewById(R.id.reservation_detail_additional_fields);
        // Clearing first keeps the fields from stacking up when the screen is rendered again after
        // a reload or an edit.
        ll.removeAllViews();
        // Constructed only for its work on the container ll. It receives the fixed fields, the
        // provider's custom fields and the reservation's custom values, and the instance is not
        // kept.
        new FieldViewHolder(fieldsBeforeCustomFields, getProviderConfiguration().getCustomFields(), null, reservation.getCustomFieldValues(), this, ll, false);
        // Ends the loading state here, because this is the last step of a successful render.
        setLoading(false);
    }


    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition mirrors how the screen was entered: slide down from a drive, or the
        // normal back animation.
        if (getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
            useSlideDownTransition();
        } else {
            useBackTransition();
        }
    }

    // -------------- Maps -------------- //

    @Override
    protected void onResume() {
        // Any exception from the map or the timer setup is swallowed, and the timer is then left
        // as it was.
        super.onResume();
        try {
            mapView.onResume();
            timer = new Timer();
            // A TimerTask can be scheduled only once, so each timer gets its own task.
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer thread; buttonRefresh posts the actual work to the UI
                    // thread.
                    buttonRefresh.run();
                }
            }, BUTTON_RELOAD_PERIOD, BUTTON_RELOAD_PERIOD);
        } catch (Exception ex) {
            // Do nothing
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // The null check covers a pause before any timer was created.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView keeps its own state inside the same bundle it was created from.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        try {
            // Stops the pending automatic reload, so it cannot fire after the activity is gone.
            handler.removeCallbacks(timedTask);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the Timer's background thread, so the button update is posted to the UI thread. It
     * touches views and reads the clock, so buttons change as time passes even without a reload.
     */
    private Runnable buttonRefresh = new Runnable() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    initializeButtons();
                }
            });
        }
    };

    @Override
    protected void onBaseInitialized() {
        // The first render waits for this base callback rather than running in onCreate, because
        // showReservationData reads the runtime and provider configuration.
        showReservationData();
    }

    // -------------- Maps -------------- //

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept for later marker and geofence painting.
        map = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // All gestures are disabled, so the map works as a static preview that the code positions
        // itself.
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        showPositionOnMap();
        // Without permission here, onLocationPermissionGranted enables the my-location layer
        // later, once the map exists.
        if (hasLocationPermission()) {
            map.setMyLocationEnabled(true);
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
    }

    public void showPositionOnMap() {
        // Needs a ready map, and never draws in in-drive mode.
        if (map != null && !getIntent().getBooleanExtra(EXTRA_IN_DRIVE, false)) {
            // Clears earlier markers and shapes, because this runs again on every render.
            map.clear();
            // Falls back to (0, 0) when the reservation has no station.
            LatLng position = new LatLng(0d, 0d);
            if (reservation.getLocation() != null) { // legacy
                position = reservation.getLocation().getPosition().toLatLng();
            }
            // When the item is shown, has an up-to-date GPS position while not in use, and the
            // reservation is not over, the marker goes to its last trip end if one is known.
            // Otherwise the marker stays at the station position.
            if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation) &&
                    reservation.getItem().getIsItemNotInUseAndGpsPositionUpToDate() && isReservationNotOver()) {
                if (reservation.getItem().getLatestTripEndPosition() != null) {
                    position = reservation.getItem().getLatestTripEndPosition().toLatLng();
                }
                if (isFreeFloatingOnly()) {
                    marker = map.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForItem(true)));
                } else {
                    marker = map.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForLocation(true, 1)));
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, getResources().getInteger(R.integer.map_zoom_for_item)));
            } else if (!isFreeFloatingOnly() || !Tools.isReservationOver(reservation)) {
                if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
                    marker = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker_selected)));
                } else {
                    if (isFreeFloatingOnly()) {
                        marker = map.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForItem(true)));
                    } else {
                        marker = map.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForLocation(true, 1)));
                    }
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, getResources().getInteger(R.integer.map_zoom_for_item)));
            }
            // load the geofence once the map has been laid out
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    if (reservation.getLocation() != null && reservation.getLocation().hasGeoFence()) {
                        // The load answers through onGeoFencesReady.
                        loadGeoFence(reservation.getLocation().getId());
                    }
                }
            });
        }
    }

    @Override
    public void onGeoFencesReady() {
        super.onGeoFencesReady();
        // Assumes the reservation still has a location. The fence is painted relative to the
        // marker position, or null when no marker was placed.
        if (reservation.getLocation().hasGeoFence()) {
            paintGeoFence(reservation.getLocation().getId(), map, marker != null ? marker.getPosition() : null);
        }
    }

    // -------------- Unlock -------------- //

    public void onStartReservationClicked(View view) {
        setLastUIAction("onStartReservationClicked");
        // Only upcoming reservations are gated by time; every other usage state goes straight to
        // the distance check.
        if (Tools.getRealUsageStateForReservation(reservation) == InternalUsageState.Upcoming) {
            DateTime now = DateTime.now();
            if (reservation.getBehaviour() != null) { // new reservations
                if (now.isBefore(reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened())) {
                    // Before the opening time, only a message is shown. Its relative time gets a
                    // lowercase first letter, so "In 20 minutes" reads "in 20 minutes" inside the
                    // sentence.
                    showInfo(MessageFormat.format(getString(R.string.upcoming_reservation_start_message), uncapitalize(formatRelativeDateTimeSpan(reservation.getBehaviour().getUtcTimeWhenCarCanBeOpened().toDateTime(DateTimeZone.getDefault()).toDate()))));
                    return;
                }
            } else { // legacy
                // Legacy reservations open 15 minutes before their start; for a 10:00 start, a
                // click at 9:40 only shows the message.
                if (now.isBefore(new DateTime(reservation.getFromUtc(), DateTimeZone.UTC).minusMinutes(15))) {
                    // Reservation starts in
                    showInfo(MessageFormat.format(getString(R.string.upcoming_reservation_start_message), uncapitalize(formatRelativeDateTimeSpan(reservation.getFromUtc()))));
                    return;
                }
            }
        }
        // The distance is checked against the station ((0, 0) without one, as on the map), or
        // against the item's last trip end when the item is shown with an up to date GPS position
        // and has one. Unlike the map, this does not check whether the reservation is over.
        LatLng position = reservation.getLocation() != null ? reservation.getLocation().getPosition().toLatLng() : new LatLng(0d, 0d);
        if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation) &&
                reservation.getItem().getIsItemNotInUseAndGpsPositionUpToDate() && reservation.getItem().getLatestTripEndPosition() != null) {
            position = reservation.getItem().getLatestTripEndPosition().toLatLng();
        }
        // Here the device capabilities must be present, unlike initializeButtons, which checks
        // them for null. A passing check continues in onDistanceCheckSuccessful.
        doDistanceCheck(reservation.getDeviceCapabilities().getDeviceType(), position);
    }

    @Override
    public void onDistanceCheckSuccessful() {
        super.onDistanceCheckSuccessful();
        // The answers come back through onQuestionsAnswered, which sends the opening request.
        loadAndShowQuestionDefinitions(reservation, StartEndReservationActivity.Command.start);
    }

    private void onVCSSent() {
        setLastUIAction("onVCSSent");
        // Passes the reservation and the start command under the keys StartEndReservationActivity
        // reads, then finishes, so back skips this screen.
        Intent i = new Intent(this, StartEndReservationActivity.class);
        i.putExtra("reservation", reservation);
        i.putExtra("command", StartEndReservationActivity.Command.start);
        startActivity(i);
        useNextTransition();
        finish();
    }

    @Override
    public void onQuestionsAnswered() {
        setLastUIAction("onQuestionsAnswered");
        // The progress text matches the device type, like the start button label.
        if (reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
            showProgressDialog(getString(R.string.keymanager_unlock_send_message));
        } else {
            showProgressDialog(getString(R.string.unlock_send_message));
        }
        // OnlyOpen is preferred; Default is used only when the device does not list OnlyOpen among
        // its supported actions.
        VscAction action = VscAction.OnlyOpen;
        if (!reservation.getDeviceCapabilities().getSupportedVscActions().contains(VscAction.OnlyOpen)) {
            action = VscAction.Default;
        }
        VirtualCardSwipe vcs = new VirtualCardSwipe(reservation.getId(), action);
        PostVirtualCardSwipe request = new PostVirtualCardSwipe(getRequestParameter(), vcs) {

            @Override
            protected void deliverResponse(String response) {
                // Only a successful post moves on; errors go to the shared error handling and the
                // screen stays.
                onVCSSent();
            }

            @Override
            public void deliverRequestError(RequestError error) {
                onError(error);
            }

        };
        addRequestToQueue(request);
    }

    // -------------- Edit reservation -------------- //

    public void onEditReservationClicked(View view) {
        setLastUIAction("onEditReservationClicked");
        Intent i = new Intent(this, EditReservationActivity.class);
        i.putExtra("reservation", reservation);
        // The result comes back in onActivityResult under REQUEST_EDIT_RESERVATION.
        startActivityForResult(i, REQUEST_EDIT_RESERVATION);
        useNextTransition();
    }

    // -------------- Delete reservation -------------- //

    public void onDeleteReservationClicked(View view) {
        setLastUIAction("onDeleteReservationClicked");
        Intent i = new Intent(this, DeleteReservationActivity.class);
        i.putExtra(DeleteReservationActivity.EXTRA_RESERVATION, reservation);
        // The result comes back in onActivityResult under REQUEST_DELETE_RESERVATION.
        startActivityForResult(i, REQUEST_DELETE_RESERVATION);
        useNextTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed deletion closes this screen too, and the deleted result is passed on to the
        // caller.
        if (requestCode == REQUEST_DELETE_RESERVATION && resultCode == DeleteReservationActivity.RESULT_CODE_DELETED) {
            onReservationDeleted();
        } else if (requestCode == REQUEST_EDIT_RESERVATION && resultCode == EditReservationActivity.RESULT_RESERVATION_CHANGED) {
            showInfo(R.string.reservation_changed_message);
            // The edit screen must return the changed reservation under "reservation"; it replaces
            // the local copy and the screen is rendered again.
            reservation = (Reservation) data.getSerializableExtra("reservation");
            showReservationData();
        } else {
            // Any other request code or result goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onReservationDeleted() {
        // The original intent is returned with the deleted result, so the caller gets back the
        // extras it sent.
        setResult(DeleteReservationActivity.RESULT_CODE_DELETED, getIntent());
        finish();
        useBackTransition();
    }

    public void onCategoryClicked(View view) {
        setLastUIAction("onCategoryClicked");
        try {
            // Toggles between the remark text and the info icon, so only one of them is visible at
            // a time. Nothing happens before the category row has been rendered or when there is
            // no remark. Any exception is ignored.
            if (tv_category_remark != null && reservation.getCategory().hasRemark()) {
                View infoView = findViewById(R.id.reservation_detail_imageView_category_info);
                if (tv_category_remark.getVisibility() == View.VISIBLE) {
                    tv_category_remark.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    tv_category_remark.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    public void onLocationClicked(View view) {
        setLastUIAction("onLocationClicked");
        try {
            // Same toggle for the location remark; the view is null while the location row is
            // hidden for free floating.
            if (tv_location_remark != null && reservation.getLocation().hasRemark()) {
                View infoView = findViewById(R.id.reservation_detail_imageView_location_info);
                if (tv_location_remark.getVisibility() == View.VISIBLE) {
                    tv_location_remark.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    tv_location_remark.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    @Override
    public void loadImage(ImageView imageView) {
        // Uses the same loader as the header image in showReservationData.
        ImageLoaderTools.loadImageForReservation(this, reservation, imageView);
    }

    public void onUsageStateClicked(View view) {
        setLastUIAction("onUsageStateClicked");
        try {
            // Unlike the other two toggles, there is no remark check here, because a usage-state
            // description is always set when the row is shown.
            if (tv_usage_state_remark != null) {
                View infoView = findViewById(R.id.reservation_detail_imageView_usage_state_info);
                if (tv_usage_state_remark.getVisibility() == View.VISIBLE) {
                    tv_usage_state_remark.setVisibility(View.GONE);
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    tv_usage_state_remark.setVisibility(View.VISIBLE);
                    infoView.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Do nothing
        }
    }

    private boolean isReservationUsageStateVisible() {
        if (reservationUsageStateVisible == null) {
            ReservationUsageStateVisibility usageStateVisibility = getRuntimeConfiguration().getReservationConfiguration().getReservationUsageStateVisibility();
            // Only VisibleInBoth and VisibleInSummary count as visible here; any other value hides
            // the usage-state row.
            reservationUsageStateVisible = usageStateVisibility == ReservationUsageStateVisibility.VisibleInBoth || usageStateVisibility == ReservationUsageStateVisibility.VisibleInSummary;
        }
        return reservationUsageStateVisible;
    }

    public void onNavigateClicked(View view) {
        setLastUIAction("onNavigateClicked");
        // Nothing happens until a marker has been placed, for example for a finished free-floating
        // reservation.
        if (marker != null) {
            startDirectionsViaIntent(marker.getPosition(), AbstractWebserviceActivity.DirectionsMode.walking);
        }
    }

    public void onMoreClicked(View view) {
        setLastUIAction("onMoreClicked");
        new BottomSheet.Builder(this, R.style.BottomSheet_Style_ReservationDetails)
                .grid()
                .sheet(1, Tools.getTintedDrawable(this, R.drawable.ic_action_delete, R.color.borderless_button_icon), getString(R.string.reservation_detail_revoke_reservation))
                .sheet(2, Tools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.borderless_button_icon), getString(R.string.reservation_detail_navigate))
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1:
                                onDeleteReservationClicked(null);
                                break;
                            case 2:
                                onNavigateClicked(null);
                                break;
                        }
                    }
                }).show();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    public static String uncapitalize(String input) {
        // Null and empty input are returned unchanged.
        if (input == null || input.length() <= 0) {
            return input;
        }
        // Only the first character is lowercased, in the default locale: "In 5 minutes" becomes
        // "in 5 minutes".
        return input.substring(0, 1).toLowerCase() + input.substring(1);
    }
}
