/*
 * Drives the booking map screen: it loads, for the selected customer and a time range, the booking
 * data and the bookable map elements, draws them with their geofences, and leads the user from a
 * chosen element to reservation offers. loadData stores the range in start, end and km and fires
 * two requests side by side; the map-element answer fills mapElements and ends the loading state,
 * while the booking-data answer fills bookingData and, when prices apply, asks for cost estimates
 * into estimateResult. The list, search, floating-button and offer screens read those fields, so
 * each waits until the data it needs has arrived. A reservation runs as a chain: makeReservation
 * builds the request, the post returns a request id, the offers for that id are fetched, and the
 * usable offers open a booking or a location screen. In free-floating-only mode the time row is
 * hidden and the windows started here run from now for the provider's hands-on minutes.
 */
package com.zendavio.basebookingapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.LocationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.activities.PlacesSearchActivity;
import com.zendavio.basebookingapp.adapter.DriverAdapter;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.MapElementComparator;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.BookingData;
import com.zendavio.cocosoftrestapi.entities.Category;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.Driver;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.requests.GetBookingData;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetMapElements;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

public class MapFragment extends AbstractMapFragment {

    /**
     * Request code for the booking-parameters screen; onActivityResult matches it to read back the
     * new start, end and km.
     */
    public static final int REQUEST_NEW_BOOKING_PARAMETERS = 1234;
    /**
     * Request code for the booking and location screens opened by openOffers; onActivityResult
     * reacts to it when the chosen item is no longer available.
     */
    private static final int REQUEST_OPEN_OFFER = 1020;
    /**
     * Map elements of the last loaded range, null until the first answer.
     * zoomToMyLocationAndXMapElements sorts this list in place, so its order can change after
     * loading.
     */
    private ArrayList<MapElement> mapElements;
    /**
     * Current range, set by loadData, by onMapElementsReady and by onActivityResult; reused by
     * onReload, onMapInitReady, the parameter screen and every reservation.
     */
    private Date start;
    private Date end;
    /**
     * Kilometre value passed along to the cost estimate; loadDataInitial always uses 0 and
     * onActivityResult falls back to 0 when the extra is absent.
     */
    private int km;
    private View view;
    private Spinner spinnerDriver;
    private DriverAdapter driverAdapter;
    private TextView textViewStart;
    private TextView textViewEnd;
    private Driver selectedDriver;
    /**
     * Set once the camera has framed the user's location with the map elements, so the automatic
     * zoom runs only once per fragment instance.
     */
    private boolean hasZoomed = false;
    /**
     * Last known device location; null until the first update, which is what onUpdateLocation uses
     * to spot the first fix.
     */
    private Location lastLocation;
    /**
     * Cost estimates for the current categories; stays null until an estimate arrives and is
     * passed on to the list, booking and location screens.
     */
    private EstimateResult estimateResult;
    /**
     * Booking data of the current range; its categories feed the estimate request and its default
     * booking type feeds the floating button, so both wait for it.
     */
    private BookingData bookingData;

    /**
     * Rounds down to the start of its unit by shifting only the minutes, leaving seconds
     * untouched; expects a positive minutesPerUnit. Example with 15: 10:37:45 gives floor(37 / 15)
     * = 2, new minute 30, so plusMinutes(-7) yields 10:30:45. A minute already on a boundary, such
     * as 45, stays as it is.
     */
    public static DateTime roundToQUnit(DateTime dateTime, int minutesPerUnit) {
        int oldMinute = dateTime.getMinuteOfHour();
        int newMinute = minutesPerUnit * (int) Math.floor(((double) oldMinute) / minutesPerUnit);
        return dateTime.plusMinutes(newMinute - oldMinute);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because later callbacks, such as onCustomerSelected
        // and initializeDriverView, look up their views through it.
        view = inflater.inflate(R.layout.fragment_map, container, false);
        initialize(view);
        // Both storage permissions are requested together when either one is missing; the result
        // callback for that request is not handled in this class.
        if ((ActivityCompat.checkSelfPermission(getParent(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(getParent(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(getParent(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
        String mapsApikey = getString(R.string.maps_api_key);
        // An empty key only shows an error; setup continues and the map may stay blank.
        if (mapsApikey.isEmpty()) {
            showError("No maps api key configured!");
        }
        View list_view = view.findViewById(R.id.map_imageView_list);
        View search_view = view.findViewById(R.id.map_imageView_search);
        paintIconInView(list_view);
        paintIconInView(search_view);
        addEditableView(list_view);
        list_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListClicked(v);
            }
        });
        search_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClicked(v);
            }
        });
        view.findViewById(R.id.map_layout_times).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimesClicked(v);
            }
        });
        spinnerDriver = (Spinner) view.findViewById(R.id.map_spinner_driver);
        // The driver spinner starts with an empty list; initializeDriverView fills it once the
        // customer's drivers are known.
        driverAdapter = new DriverAdapter(getParent(), new ArrayList<Driver>());
        spinnerDriver.setAdapter(driverAdapter);
        spinnerDriver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A user pick sets the driver and triggers a reload, since the shown elements
                // depend on the driver.
                setSelectedDriver(driverAdapter.getItem(position), true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        textViewStart = (TextView) view.findViewById(R.id.map_textView_start);
        textViewEnd = (TextView) view.findViewById(R.id.map_textView_end);
        // Free-floating bookings always start now, so the time row and its separator are hidden.
        if (isFreeFloatingOnly()) {
            view.findViewById(R.id.map_layout_times).setVisibility(View.GONE);
            view.findViewById(R.id.map_seperator_times_buttons).setVisibility(View.GONE);
        }
        final View layoutCustomerSelection = view.findViewById(R.id.map_layout_customer_selection);
        // Every mode runs initializeDriverView for the current customer, but its reload flag is
        // ignored here; the first data load comes from onMapInitReady.
        switch (getCustomerSelectionMode()) {
            case gone:
                layoutCustomerSelection.setVisibility(View.GONE);
                initializeDriverView(getSelectedCustomer());
                break;
            // Spinner mode makes the whole row tappable to open the spinner and shows the
            // separator that the other modes leave hidden.
            case spinner:
                final Spinner spinner_customer = (Spinner) view.findViewById(R.id.map_spinner_customer);
                setupCustomerSpinner(spinner_customer, false, false);
                layoutCustomerSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinner_customer.performClick();
                    }
                });
                view.findViewById(R.id.map_seperator_customer).setVisibility(View.VISIBLE);
                initializeDriverView(getSelectedCustomer());
                break;
            case activity:
                layoutCustomerSelection.setVisibility(View.GONE);
                initializeDriverView(getSelectedCustomer());
                break;
        }
        return view;
    }

    @Override
    public void onCustomerSelected(Customer customer) {
        setLastUIAction("onCustomerSelected");
        // setSelectedCustomer reports whether the customer actually changed, which decides below
        // whether data is reloaded.
        final boolean customerChanged = setSelectedCustomer(customer);
        // Any state other than Active shows the inactive-customer banner, whose text opens the
        // call-center action; an active customer hides the banner again.
        if (customer.getState() != CustomerState.Active) {
            view.findViewById(R.id.map_layout_inactive_customer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.map_textView_inactive_customer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCallcenterButtonClicked();
                }
            });
        } else {
            view.findViewById(R.id.map_layout_inactive_customer).setVisibility(View.GONE);
        }
        initializeDriverViewAndProbablyReload(customerChanged, customer);
    }

    /**
     * Reloads only when both hold: the customer changed and initializeDriverView says a reload is
     * due. Re-selecting the same customer never reloads from here.
     */
    private void initializeDriverViewAndProbablyReload(boolean customerChanged, Customer customer) {
        final boolean reload = initializeDriverView(customer);
        if (customerChanged && reload) {
            log("initializeDriverViewAndProbablyReload");
            onReloadClicked(null);
        }
    }

    /**
     * Initialize the driver views based on the available data of the selected customer and the possible
     * previous selected driver. Returns whether a reload of data should be triggered.
     *
     * @param customer
     * @return Is reload of data necessary?
     */
    public boolean initializeDriverView(Customer customer) {
        log("initializeDriverView");
        // Cases: no driver list hides the driver row and returns true; exactly one driver is
        // selected silently and returns true. Any other count, including zero, shows the row and
        // returns true only when the adapter already holds an equal list.
        boolean reload = true;
        if (customer.getDrivers() != null) {
            if (customer.getDrivers().size() == 1) {
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
                // Passes false because the caller decides on the reload from the returned flag.
                setSelectedDriver(customer.getDrivers().get(0), false);
            } else {
                reload = false;
                view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.VISIBLE);
                view.findViewById(R.id.map_layout_driver_selection).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        spinnerDriver.performClick();
                    }
                });
                // With an unchanged driver list the spinner's selection stays as it was, so the
                // driver is restored from the spinner position, or from the first entry when
                // nothing is selected, and the caller is asked to reload.
                if (driverAdapter.getDrivers().equals(customer.getDrivers())) {
                    reload = true;
                    if (spinnerDriver.getSelectedItemPosition() != -1) {
                        selectedDriver = driverAdapter.getItem(spinnerDriver.getSelectedItemPosition());
                    } else {
                        selectedDriver = driverAdapter.getItem(0);
                    }
                }
                // With a changed list the returned flag is false; any reload then comes from the
                // spinner's selection listener.
                driverAdapter.setDrivers(customer.getDrivers());
            }
        } else {
            view.findViewById(R.id.map_layout_driver_selection).setVisibility(View.GONE);
        }
        return reload;
    }

    private void setSelectedDriver(Driver driver, boolean reload) {
        log("setSelectedDriver (" + reload + ")");
        selectedDriver = driver;
        if (reload) {
            onReloadClicked(null);
        }
    }

    private void printDateToTextView(Date date, TextView textView) {
        // Date part comes from formatDateOnly and the time part from the device's time format, so
        // it follows the user's 12- or 24-hour setting.
        String formattedDate = formatDateOnly(date) + " " + DateFormat.getTimeFormat(getParent()).format(date);
        textView.setText(formattedDate);
    }

    /**
     * The range is stored before the requests start, so a reload that happens meanwhile reuses it.
     * Both requests run side by side and either error clears the loading state.
     */
    public void loadData(final Date start, final Date end, final int km) {
        log("loadData");
        this.start = start;
        this.end = end;
        this.km = km;
        setLoading(true);
        showDates(start, end);
        // A successful booking-data answer does not end the loading state; only the map-element
        // answer or an error does.
        GetBookingData getBookingData = new GetBookingData(getRequestParameter(), getSelectedCustomer().getId(), start, end) {
            @Override
            protected void deliverResponse(BookingData bookingData) {
                onGetBookingDataCompleted(bookingData, start, end, km);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                // An error that comes after the user left this screen is dropped.
                if (!isAdded()) {
                    return;
                }
                onError(requestError);
                setLoading(false);
            }
        };
        addRequestToQueue(getBookingData);
        // The map-element answer passes the range captured here, so start and end end up matching
        // the elements that were drawn.
        GetMapElements getMapElements = new GetMapElements(getRequestParameter(), getSelectedCustomer().getId(), start, end) {
            @Override
            protected void deliverResponse(ListResponse<MapElement> response) {
                onMapElementsReady(response.getListData(), start, end);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                // An error that comes after the user left this screen is dropped.
                if (!isAdded()) {
                    return;
                }
                onError(requestError);
                setLoading(false);
            }
        };
        addRequestToQueue(getMapElements);
    }

    public void showDates(Date start, Date end) {
        printDateToTextView(start, textViewStart);
        printDateToTextView(end, textViewEnd);
    }

    private void onMapElementsReady(ArrayList<MapElement> listData, Date start, Date end) {
        // An answer that comes after the user left this screen is dropped.
        if (!isAdded()) {
            return;
        }
        // Old markers are removed before the new list is stored and drawn.
        clearMapElements();
        if (mapElements == null) {
            mapElements = new ArrayList<>();
        } else {
            mapElements.clear();
        }
        mapElements = listData;
        // The initial zoom is tried here and in onUpdateLocation; whichever of elements and first
        // location arrives last triggers it.
        doInitialZoomIfNotDoneYet();
        this.start = start;
        this.end = end;
        setLoading(false);
        showMapElementsOnMap(listData);
        // Geofences are requested for all location ids of the new elements; onGeoFencesReady draws
        // them once they are in.
        loadGeoFences(getAllLocationIds());
    }

    private void onGetBookingDataCompleted(BookingData bookingData, Date start, Date end, int km) {
        // An answer that comes after the user left this screen is dropped.
        if (!isAdded()) {
            return;
        }
        this.bookingData = bookingData;
        // The category ids are joined with commas for the estimate request, e.g. ids 3 and 7
        // become "3,7".
        ArrayList<Integer> categoryIds = new ArrayList<>();
        for (Category category : bookingData.getCategories()) {
            categoryIds.add(category.getId());
        }
        String categoriesString = TextUtils.join(",", categoryIds);
        if (!isFreeFloatingOnly())
            if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices()) {
                GetCostEstimates getCostEstimates = new GetCostEstimates(getRequestParameter(), getSelectedCustomer(), categoriesString, start, end, km, false) {
                    @Override
                    protected void deliverResponse(EstimateResult response) {
                        onCostEstimatesLoaded(response);
                    }

                    // An error is shown and estimateResult keeps its last value. If none ever
                    // arrived, onListClicked opens nothing while prices are in use. An error that
                    // comes after the user left this screen is dropped.
                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        if (!isAdded()) {
                            return;
                        }
                        onError(requestError);
                    }
                };
                addRequestToQueue(getCostEstimates);
            }
    }

    @NonNull
    private HashSet<Integer> getAllLocationIds() {
        // A set, so items sharing one location ask for that geofence only once. Items add their
        // representative item's location id; other element types add their own id only when they
        // have a geofence.
        HashSet<Integer> locationIds = new HashSet<>();
        if (mapElements != null) {
            for (MapElement mapElement : mapElements) {
                if (mapElement.getType() == MapElementType.Item) {
                    locationIds.add(mapElement.getRepresentativeItem().getLocationId());
                } else {
                    if (mapElement.hasGeoFence()) {
                        locationIds.add(mapElement.getId());
                    }
                }
            }
        }
        return locationIds;
    }

    @Override
    public EstimateResult getEstimateResult() {
        return estimateResult;
    }

    private void onCostEstimatesLoaded(EstimateResult result) {
        // An answer that comes after the user left this screen is dropped.
        if (!isAdded()) {
            return;
        }
        this.estimateResult = result;
        updateInfoWindow();
    }

    public void onMakeReservationClicked(MapElement mapElement, Date start, Date end, int bookingTypeId, String driverId) {
        setLastUIAction("onMakeReservationClicked");
        // Elements with no available items are ignored, so the button does nothing for them.
        if (mapElement.getNumberOfAvailableItems() != 0) {
            makeReservation(mapElement, start, end, bookingTypeId, driverId);
        }
    }

    @Override
    public String getName() {
        return "Map";
    }

    /**
     * Needs bookingData to have arrived, since its default booking type is read; until then the
     * button does nothing, as the list button waits. The driver id is null when no driver is
     * selected.
     */
    @Override
    public void onMapElementFabClicked(MapElement clusterItem) {
        setLastUIAction("onMapElementFabClicked");
        if (bookingData == null) {
            return;
        }
        if (selectedDriver != null) {
            // The default booking type of the loaded booking data is used as the reservation type.
            onMakeReservationClicked(clusterItem, start, end, bookingData.getDefaultBookingType().getId(), selectedDriver.getId());
        } else {
            onMakeReservationClicked(clusterItem, start, end, bookingData.getDefaultBookingType().getId(), null);
        }
    }

    @Override
    protected void onMapInitReady() {
        // When the map is rebuilt while elements are already held, they are redrawn without a new
        // request. Otherwise the stored range is loaded, or a fresh default range when none exists
        // yet.
        if (mapElements != null) {
            clearMapElements();
            showMapElementsOnMap(mapElements);
            showDates(start, end);
            // Loads the fence of the first element's location only when a fence is already active
            // in free-floating mode and at least one element exists; otherwise the active fence is
            // cleared.
            if (getActiveGeoFence() != null && isFreeFloatingOnly() && mapElements.size() > 0) {
                loadGeoFence(mapElements.get(0).getRepresentativeItem().getLocationId());
            } else {
                setActiveGeoFence(null);
            }
        } else {
            if (start != null && end != null && km != -1) {
                loadData(start, end, km);
            } else {
                loadDataInitial();
            }
        }
    }

    private void loadDataInitial() {
        log("loadDataInitial");
        DateTime startDateTime = DateTime.now();
        // Free-floating: from now for the hands-on minutes, not rounded. Otherwise the end is now
        // plus the default booking length in hours, and both ends are rounded down to the unit,
        // e.g. 14:52 with 15-minute units and 3 hours gives 14:45 to 17:45.
        if (isFreeFloatingOnly()) {
            loadData(startDateTime.toDate(), startDateTime.plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate(), 0);
        } else {
            int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
            DateTime endDateTime = startDateTime.plusHours(getRuntimeConfiguration().getReservationConfiguration().getDefaultStandardBookingLength());
            loadData(roundToQUnit(startDateTime, minutesPerUnit).toDate(), roundToQUnit(endDateTime, minutesPerUnit).toDate(), 0);
        }
    }

    @Override
    public int getFABImageResForMapElement(MapElement mapElement) {
        // Exactly one available item gets the direct-book icon; zero or several get the choose
        // icon.
        return mapElement.getNumberOfAvailableItems() == 1 ? R.drawable.ic_floating_action_book_car : R.drawable.ic_floating_action_choose_car;
    }

    private void showBookingParametersActivity() {
        // The current range is passed in as the starting values; the chosen values come back
        // through onActivityResult.
        Intent intent = new Intent(getParent(), BookingParametersActivity.class);
        intent.putExtra(BookingParametersActivity.EXTRA_DATE_START, start);
        intent.putExtra(BookingParametersActivity.EXTRA_DATE_END, end);
        startActivityForResult(intent, REQUEST_NEW_BOOKING_PARAMETERS);
        useSlideUpTransition();
    }

    @Override
    public void onReload() {
        log("onReload");
        // Free-floating windows are relative to now, so a reload starts a fresh window instead of
        // reusing the stored one.
        if (isFreeFloatingOnly()) {
            loadDataInitial();
        } else {
            loadData(start, end, km);
        }
    }

    @Override
    public void onDeselectMarker() {
        // Only outside free-floating mode is the selected element's fence removed on deselect; in
        // free-floating mode the fences of all locations stay on the map.
        if (!isFreeFloatingOnly()) {
            final Polygon activeGeoFence = getActiveGeoFence();
            if (activeGeoFence != null) {
                if (activeGeoFence.isVisible()) {
                    activeGeoFence.remove();
                    setActiveGeoFence(null);
                }
            }
        }
    }

    public void onListClicked(View view) {
        // Needs elements and booking data; when prices apply outside free-floating mode it also
        // needs an estimate, otherwise the tap does nothing.
        if (mapElements != null && bookingData != null) {
            if (isFreeFloatingOnly() || !getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() || estimateResult != null) {
                Intent intent = new Intent(getParent(), MapElementListActivity.class);
                final BookDataWrapper data = createBookDataWrapper();
                intent.putExtra(MapElementListActivity.EXTRA_BOOK_DATA_WRAPPER, data);
                startActivityForResult(intent, REQUEST_PLACES_SEARCH);
                useSlideUpTransition();
            }
        }
    }

    @NonNull
    private BookDataWrapper createBookDataWrapper() {
        // Bundles the current elements, range, booking data, estimate and selected driver id for
        // the next screen; estimateResult may still be null here.
        return new BookDataWrapper(mapElements, start, end, bookingData, estimateResult, getSelectedDriverIdIfPossible());
    }

    private String getSelectedDriverIdIfPossible() {
        return selectedDriver != null ? selectedDriver.getId() : null;
    }

    public void onSearchClicked(View view) {
        GoogleMap googleMap = getGoogleMap();
        // Does nothing until the map is ready. The visible map area is passed so the place search
        // can limit itself to it, and the booking data goes along only once elements are loaded.
        if (googleMap != null) {
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            Intent intent = new Intent(getParent(), PlacesSearchActivity.class);
            intent.putExtra("lat_lng_bounds", latLngBounds);
            if (mapElements != null) {
                final BookDataWrapper data = createBookDataWrapper();
                intent.putExtra(PlacesSearchActivity.EXTRA_BOOK_DATA_WRAPPER, data);
            }
            startActivityForResult(intent, REQUEST_PLACES_SEARCH);
            useSlideUpTransition();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Only the first location fix can start the automatic zoom; later fixes just update
        // lastLocation.
        super.onUpdateLocation(location);
        boolean isFirstLocation = lastLocation == null;
        lastLocation = location;
        if (isFirstLocation) {
            doInitialZoomIfNotDoneYet();
        }
    }

    private void doInitialZoomIfNotDoneYet() {
        if (!hasZoomed && lastLocation != null && mapElements != null) {
            zoomToMyLocationAndXMapElements();
        }
    }

    @Override
    public void onMyLocationClicked(View view) {
        setLastUIAction("onMyLocationClicked");
        // With elements and a location, the button frames both; otherwise the parent's own
        // location behaviour runs.
        if (mapElements != null && lastLocation != null) {
            zoomToMyLocationAndXMapElements();
        } else {
            super.onMyLocationClicked(view);
        }
    }

    private void zoomToMyLocationAndXMapElements() {
        // Sorts in place with a comparator built from the last location, then frames the device
        // position together with the first entries of that order.
        Collections.sort(mapElements, new MapElementComparator(lastLocation));
        LatLng myLatLng = Tools.locationToLatLng(lastLocation);
        // The number of elements framed is the configured extract size capped by the list size,
        // e.g. 5 with 3 elements gives 3, so indexes 2, 1 and 0 are included.
        int index = Math.min(getRuntimeConfiguration().getMapConfiguration().getMapOffersInExtract(), mapElements.size());
        // An empty list only moves the camera to the device position.
        if (index == 0) {
            hasZoomed = true;
            moveAndZoomToLatLng(myLatLng);
        } else {
            index--;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(myLatLng);
            while (index >= 0) {
                MapElement mapElement = mapElements.get(index);
                // Elements without a position are skipped, so the bounds can end up holding only
                // the device position.
                if (mapElement.getPosition() != null)
                    builder.include(mapElement.getPosition());
                index--;
            }
            hasZoomed = true;
            // The bounds are padded by 200 pixels so the outer markers are not drawn on the screen
            // edge.
            getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 200), ZOOM_ANIMATION_DURATION, null);
        }
    }

    public void onTimesClicked(View view) {
        setLastUIAction("onTimesClicked");
        showBookingParametersActivity();
    }

    /**
     * @param target can be an MapElement or an ReservationOffer
     * @param start
     * @param end
     * @param bookingTypeId
     * @param driverId
     */
    public void makeReservation(Object target, Date start, Date end, int bookingTypeId, String driverId) {
        // The progress dialog stays up through the whole request chain; the offer handling closes
        // it.
        showProgressDialog(R.string.general_please_wait);
        ReservationRequest reservationRequest = new ReservationRequest();
        // A map element books its item directly or, for other element types, its location; a
        // class-booked offer books its category at its location, any other offer its item. Each
        // sets the city of its target.
        if (target instanceof MapElement) {
            MapElement mapElement = (MapElement) target;
            if (mapElement.getType() == MapElementType.Item) {
                reservationRequest.setItemId(mapElement.getId());
            } else {
                reservationRequest.setLocationId(mapElement.getId());
            }
            reservationRequest.setCityId(mapElement.getCityId());
        } else if (target instanceof ReservationOffer) {
            ReservationOffer reservationOffer = (ReservationOffer) target;
            if (reservationOffer.isClassbooked()) {
                reservationRequest.setCategoryId(reservationOffer.getCategory().getId())
                        .setLocationId(reservationOffer.getLocation().getId());
            } else {
                reservationRequest.setItemId(reservationOffer.getItem().getId());
            }
            reservationRequest.setCityId(reservationOffer.getCity().getId());
        }
        reservationRequest.setCustomerId(getSelectedCustomer().getId());
        // Free-floating bookings ignore the passed range and run from now for the hands-on
        // minutes.
        if (isFreeFloatingOnly()) {
            reservationRequest.setFrom(new Date()).setUntil(DateTime.now().plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate());
        } else {
            reservationRequest.setFrom(start).setUntil(end);
        }
        // The driver id may be null when no driver is selected.
        reservationRequest.setDriverId(driverId);
        reservationRequest.setReservationType(bookingTypeId);
        startReservationRequestRequest(reservationRequest);
    }

    public void startGetReservationOffersRequest(int requestId) {
        // Second step of the chain: fetches the offers that the server built for the request id
        // returned by the post.
        GetReservationOffers getReservationOffers = new GetReservationOffers(getRequestParameter(), requestId) {
            @Override
            protected void deliverResponse(ListResponse<ReservationOffer> response) {
                onMakeReservationSuccessful(response.getListData());
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                onError(requestError);
            }
        };
        addRequestToQueue(getReservationOffers);
    }

    public void startReservationRequestRequest(ReservationRequest reservationRequest) {
        // First step of the chain: the post returns only a request id, which starts the offer
        // fetch.
        PostReservationRequest postReservationRequest = new PostReservationRequest(getRequestParameter(), reservationRequest) {
            @Override
            public void deliverRequestId(int requestId) {
                startGetReservationOffersRequest(requestId);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                onError(requestError);
            }
        };
        addRequestToQueue(postReservationRequest);
    }

    public void onMakeReservationSuccessful(ArrayList<ReservationOffer> listData) {
        ArrayList<ReservationOffer> okOffers = new ArrayList<>();
        ArrayList<ReservationOffer> notOkOffers = new ArrayList<>();
        // An empty list shows a plain error. Otherwise offers are split by their summary check:
        // NotOk goes to one list, every other summary to the other.
        if (listData.isEmpty()) {
            onOffersEmpty();
        } else {
            for (ReservationOffer offer : listData) {
                if (offer.getCheckResult().get(CheckResult.summary).equals(CheckResultType.NotOk)) {
                    notOkOffers.add(offer);
                } else {
                    okOffers.add(offer);
                }
            }
            // When no offer is usable, the NotOk checks of all offers are merged into a set so
            // each reason appears once; the summary entry is dropped because it only repeats that
            // the offer failed. Each remaining check becomes one line of the shown error.
            if (okOffers.isEmpty()) {
                setLoading(false);
                hideProgressDialog();
                HashSet<CheckResult> allChecks = new HashSet<>();
                for (ReservationOffer notOkOffer : notOkOffers) {
                    ArrayList<CheckResult> checks = notOkOffer.getCheckResultsForCheckResultType(CheckResultType.NotOk);
                    allChecks.addAll(checks);
                }
                allChecks.remove(CheckResult.summary);
                ArrayList<String> errors = new ArrayList<>();
                for (CheckResult checkResult : allChecks) {
                    errors.add(getString(Tools.getErrorStringRessourceIdForCheckResult(checkResult)));
                }
                showError(TextUtils.join("\n", errors));
            } else {
                openOffers(okOffers);
            }
        }
    }

    public void onOffersEmpty() {
        showError("No matching Item found!");
        hideProgressDialog();
    }

    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {
        if (offersToOpen != null) {
            // One offer opens the booking screen directly; several open the location screen to
            // choose from. Both get the estimate and the current booking data and report back
            // under REQUEST_OPEN_OFFER.
            if (offersToOpen.size() == 1) {
                Intent intent = new Intent(getParent(), BookActivity.class);
                intent.putExtra("reservationOffer", offersToOpen.get(0));
                intent.putExtra("estimateResult", getEstimateResult());
                intent.putExtra("bookDataWrapper", createBookDataWrapper());
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            } else if (offersToOpen.size() == 0) {
                showError(R.string.error_message_no_item_found);
            } else {
                Intent intent = new Intent(getParent(), LocationActivity.class);
                intent.putExtra("offers", offersToOpen);
                intent.putExtra("estimateResult", getEstimateResult());
                intent.putExtra("bookDataWrapper", createBookDataWrapper());
                startActivityForResult(intent, REQUEST_OPEN_OFFER);
                useNextTransition();
            }
            hideProgressDialog();
        } else {
            showError(R.string.error_message_no_item_found);
            hideProgressDialog();
        }
    }

    @Override
    protected void onMarkerSelected() {
        // Outside free-floating mode only the selected element's geofence is shown; free-floating
        // mode draws all of them in onGeoFencesReady.
        if (!isFreeFloatingOnly()) {
            showGeoFenceForSelectedMapElement();
        }
    }

    @Override
    protected boolean shouldDisplayMapElementsAsStation() {
        return false;
    }

    @Override
    public void onMenuClicked(View view) {
        // Assumes the hosting activity is MainActivity; the cast fails under any other host.
        MainActivity mainActivity = (MainActivity) getParent();
        mainActivity.openDrawer();
    }

    @Override
    public boolean inDrive() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        // Only an OK result from the parameter screen is read; a cancelled screen leaves the
        // current range as it is.
        if (requestCode == REQUEST_NEW_BOOKING_PARAMETERS && resultCode == Activity.RESULT_OK) {
            Date start = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START);
            Date end = (Date) data.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END);
            int km = data.getIntExtra(BookingParametersActivity.EXTRA_KM, 0);
            if (start != null && end != null) {
                // With a driver list the load happens only when initializeDriverView asks for it;
                // otherwise the driver spinner's listener reloads the range stored here. Without
                // one, the new range is loaded directly. A missing start or end ignores the result.
                if (getSelectedCustomer().getDrivers() != null) {
                    this.start = start;
                    this.end = end;
                    this.km = km;
                    final boolean reload = initializeDriverView(getSelectedCustomer());
                    if (reload) {
                        loadData(start, end, km);
                    }
                } else {
                    loadData(start, end, km);
                }
            }
        } else if (requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE) {
            showInfo(R.string.info_item_not_available_anymore);
            onReloadClicked(null);
        } else {
            // Any other request, including the list and search screens, is handled by the parent.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onGeoFencesReady() {
        log("onGeoFencesReady");
        // In free-floating mode the drawn polygons are removed first and then the fence of every
        // location of the current elements is drawn and kept in the parent's list; locations
        // without a fence are skipped.
        if (isFreeFloatingOnly()) {
            for (Polygon geoFence : getParent().getGeoFences()) {
                geoFence.remove();
            }
            final HashSet<Integer> allLocationIds = getAllLocationIds();
            for (Integer locationId : allLocationIds) {
                final Polygon geoFence = showGeoFenceForLocation(locationId);
                if (geoFence != null) {
                    getParent().getGeoFences().add(geoFence);
                }
            }
        } else {
            // Outside free-floating mode only the selected element's fence is drawn.
            showGeoFenceForSelectedMapElement();
        }
    }

    @Override
    public int getMenuItemId() {
        // Marks this screen as the new-reservation entry of the main menu.
        return MainActivity.NEW_RESERVATION_ID;
    }
}
