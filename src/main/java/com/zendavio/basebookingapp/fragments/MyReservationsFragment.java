package com.zendavio.basebookingapp.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.DeleteReservationActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.adapter.MyReservationsAdapter;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.tools.EndlessScrollListener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.requests.GetReservations;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists reservations in packets of RESERVATIONS_LOADING_PACKET, loading more on scroll and
 * reloading on swipe. After each full reload it polls for changes every SYNC_INTERVAL, but only
 * when the provider supports it.
 */
public class MyReservationsFragment extends AbstractMainFragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private static final int REQUEST_OPEN_RESERVATION = 1234;
    public static final int RESERVATIONS_LOADING_PACKET = 15;
    /**
     * In milliseconds, because Timer.schedule takes a millisecond delay: 20 * 1000 = 20000 ms.
     */
    public static final int SYNC_INTERVAL = 20 * 1000; // 20 sec

    private MyReservationsAdapter myReservationsAdapter;

    private SwipeRefreshLayout swipeContainer, swipeContainerEmpty;

    // the customer whose reservations currently should be displayed
    private Customer selectedCustomer;

    private View view;

    /**
     * Null until startSyncing runs and again after stopSyncing; stopSyncing tolerates that.
     */
    private Timer timer; // timer for reservation sync

    public MyReservationsFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_my_reservations, container, false);

        Spinner customerSpinner = (Spinner) view
                .findViewById(R.id.my_reservations_spinner_customer);
        Button customerButton = (Button) view.findViewById(R.id.my_reservations_button_customer);
        // Spinner mode hides the button, activity mode hides the spinner, and any other mode hides
        // both.
        if (getCustomerSelectionMode() == CustomerSelectionMode.spinner) {
            setupCustomerSpinner(customerSpinner, true, true);
            customerButton.setVisibility(View.GONE);
        } else if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
            setupCustomerButton(customerButton);
            customerSpinner.setVisibility(View.GONE);
        } else {
            customerButton.setVisibility(View.GONE);
            customerSpinner.setVisibility(View.GONE);
        }

        StickyListHeadersListView myReservationsListView = (StickyListHeadersListView) view
                .findViewById(R.id.my_reservations_listView);
        // The adapter starts from the cached reservations, so a recreated view shows them before
        // any request returns.
        myReservationsAdapter = new MyReservationsAdapter(getParent(),
                getRuntimeConfiguration().getGeneralConfiguration().getUseKM(),
                getRuntimeConfiguration().getGeneralConfiguration().getUsePrices(),
                getProviderConfiguration().getCurrencySymbol(), false, getReservations());
        myReservationsListView.setAdapter(myReservationsAdapter);
        myReservationsListView.setEmptyView(view.findViewById(R.id.my_reservations_textView_empty));
        myReservationsListView.setOnScrollListener(new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The item count is the start index, so the next packet follows the items already
                // shown. For example, with 15 loaded the request starts at 15.
                startGetReservationsTask(totalItemsCount, false);
            }
        });
        myReservationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onReservationClicked(myReservationsAdapter.getItem(position), false, false);
            }
        });

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer);
        swipeContainerEmpty = (SwipeRefreshLayout) view.findViewById(R.id.my_reservations_swipeContainer_empty);
        swipeContainer.setOnRefreshListener(this);
        swipeContainerEmpty.setOnRefreshListener(this);

        // Set the colors
        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainer);
        Tools.initializeSwipeRefreshLayout(getParent(), swipeContainerEmpty);
        
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.my_reservations_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.my_reservations_title);
            
            Drawable drawable_menu = getResources().getDrawable(R.drawable.ic_action_menu);
            int color_menu = getResources().getColor(R.color.actionbar_text);
            if (drawable_menu != null)
            drawable_menu.setColorFilter(color_menu, PorterDuff.Mode.SRC_IN);
            toolbar.setNavigationIcon(drawable_menu);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMenu();
                }
            });
        }
        
        return view;
    }

    private void setupCustomerButton(Button customerButton) {
        customerButton.setText(getSelectedCustomer().getName());
        customerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomerSelectionActivity(true);
            }
        });
    }

    /**
     * @see com.zendavio.basebookingapp.fragments.AbstractMainFragment#setSelectedCustomer(com.zendavio.cocosoftrestapi.entities.Customer)
     */
    @Override
    public boolean setSelectedCustomer(Customer customer) {
        // Only a regular customer is passed to super and can return true. The id -1 entry means
        // all customers; it is kept locally only and returns false.
        boolean ret = false;
        // we have a regular customer
        if (customer.getId() != AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            // The badge is shown only for the all-customers list, where rows can belong to
            // different customers.
            myReservationsAdapter.setShowCustomerBadge(false);
            selectedCustomer = customer;
            if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
                Button customerButton = (Button) view
                        .findViewById(R.id.my_reservations_button_customer);
                customerButton.setText(selectedCustomer.getName());
            }
            ret = super.setSelectedCustomer(customer);
        } else // all customers have been selected
        {
            myReservationsAdapter.setShowCustomerBadge(true);
            selectedCustomer = customer;
        }
        return ret;
    }

    /**
     * @see com.zendavio.basebookingapp.fragments.AbstractMainFragment#getSelectedCustomer()
     */
    @Override
    public Customer getSelectedCustomer() {
        // Falls back to the parent's selection the first time and caches it here.
        if (selectedCustomer == null) {
            selectedCustomer = super.getSelectedCustomer();
        }
        return selectedCustomer;
    }

    /**
     * Handles the output if a customer has been selection
     *
     * @param customer The selected customer.
     */
    @Override
    public void onCustomerSelected(Customer customer) {
        setLastUIAction("onCustomerSelected");
        log("onCustomerSelected");
        // Reloads only when the selection actually changes, as decided by Customer.equals.
        if (!customer.equals(getSelectedCustomer())) {
            setSelectedCustomer(customer);
            // A full reload clears the list, so old rows of another customer never stay visible.
            onRefresh();
        }
    }

    @Override
    public String getName() {
        return "MyReservations";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                startMenu();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startMenu() {
        getParent().openDrawer();
    }

    /**
     * Reloads all reservations. Interface of {@link SwipeRefreshLayout.OnRefreshListener}. Is called,
     * when user swipes the list
     */
    @Override
    public void onRefresh() {
        // Start index 0 with clearing replaces the whole list and restarts syncing.
        startGetReservationsTask(0, true);
    }

    /**
     * Sets or removes the progressbar from the screen and actualizes the swipre refresh layout
     *
     * @param loading Indicator, if progressbar is loading something or not.
     */
    @Override
    public void setLoading(boolean loading) {
        // An answer that comes after the user left this screen finds no activity to tell.
        if (!isAdded()) {
            return;
        }
        super.setLoading(loading);
        // Both layouts may still be null before onCreateView, so each is checked separately.
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(loading);
        }
        if (swipeContainerEmpty != null) {
            swipeContainerEmpty.setRefreshing(loading);
        }
    }

    /**
     * Makes the request for user reservations
     *
     * @param startAt        The start index. 0 if you want to load the first packet.
     * @param clearWhenReady Indicator, if the ListView of the MyReservationsAdapter should be cleared
     *                       before adding the data. (Should be done after refreshing)
     */
    public void startGetReservationsTask(int startAt, final boolean clearWhenReady) {
        setLoading(true);

        // Without a selection, or with the all-customers id -1, the request carries no customer
        // id.
        if (getSelectedCustomer() != null && getSelectedCustomer().getId() != AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            GetReservations get = new GetReservations(getRequestParameter(),
                    getSelectedCustomer().getId(),
                    RESERVATIONS_LOADING_PACKET, startAt) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    onReservationsLoaded(response.getListData(), clearWhenReady);
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    // On failure only the spinner is cleared; the list and the sync timer stay as
                    // they are.
                    setLoading(false);
                }
            };
            addRequestToQueue(get);
        } else {
            GetReservations get = new GetReservations(getRequestParameter(), RESERVATIONS_LOADING_PACKET, startAt) {

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    onReservationsLoaded(response.getListData(), clearWhenReady);
                }

                @Override
                public void deliverRequestError(RequestError error) {
                    setLoading(false);
                }
            };
            addRequestToQueue(get);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load runs only when nothing is cached, and syncing starts once it answers.
        // Otherwise the cached list is shown without a request, and syncing starts again here.
        if (getReservations().isEmpty()) {
            onRefresh();
        } else {
            startSyncing();
        }
        myReservationsAdapter.setReservations(getReservations());
    }

    /**
     * Checks, if a reservation has been revoked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results of REQUEST_OPEN_RESERVATION are handled here; for it, any result other than
        // deleted does nothing.
        if (requestCode != REQUEST_OPEN_RESERVATION) // Handle of super class
        {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == DeleteReservationActivity.RESULT_CODE_DELETED) // Reservation has
        // been deleted
        {
            // The adapter is rebuilt from the fragment's reservation list.
            myReservationsAdapter.setReservations(getReservations());
            showInfo(R.string.reservation_revoked_message);
        }
    }

    public boolean removeReservation(Object object) {
        return myReservationsAdapter.remove(object);
    }

    /**
     * Handles a successful response after calling for reservations. When refreshing, the collection
     * gets cleared and syncing restarted; otherwise the packet is appended.
     */
    private void onReservationsLoaded(ArrayList<Reservation> data, boolean clearWhenReady) {
        // An answer that comes after the user left this screen is dropped.
        if (!isAdded()) {
            return;
        }
        // On a refresh the stored list becomes exactly this packet. In both branches the adapter
        // receives only the new packet afterwards, so it is never added twice.
        if (clearWhenReady) {
            // set reservations
            setReservations(data);
            myReservationsAdapter.clear();
            // Two refresh layouts are swapped so pull-to-refresh also works on the empty view.
            if (data.isEmpty()) {
                swipeContainer.setVisibility(View.GONE);
                swipeContainerEmpty.setVisibility(View.VISIBLE);
            } else {
                swipeContainer.setVisibility(View.VISIBLE);
                swipeContainerEmpty.setVisibility(View.GONE);
            }
            // Stopping first keeps a single timer chain running after repeated refreshes.
            stopSyncing();
            startSyncing();
        } else {
            // add reservations
            ArrayList<Reservation> reservations = getReservations();
            reservations.addAll(data);
            setReservations(reservations);
        }
        myReservationsAdapter.addAll(data);

        setLoading(false);
    }

    /**
     * Stops syncing / updating of reservations
     */
    private void stopSyncing() {
        log("stopSyncing");
        try {
            // If no timer exists yet, the exception is swallowed so stopping is always allowed.
            timer.cancel();
            // A sync request still in flight then finds its timer gone and schedules nothing.
            timer = null;
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Starts syncing / updating of user reservations
     */
    private void startSyncing() {
        log("startSyncing");
        try {
            // Without a versions object, or without support for change queries, no timer is
            // created and the list is only updated by manual refresh.
            if (getProviderConfiguration().getVersions() != null
                    && getProviderConfiguration().getVersions()
                    .canGetReservationsWithChangesInLastXSeconds()) {
                timer = new Timer();
                scheduleTimerTask(); // first timer to be executed after SYNC_INTERVAL
            }
        } catch (IllegalStateException e) {
            log("resume error");
        }
    }

    /**
     * Schedules a one-time task for syncing of reservations
     */
    private void scheduleTimerTask() {
        log("scheduleTimerTask");
        // This is a one-shot task. The next one is scheduled only after the sync request answers
        // or fails, so sync requests never overlap. The chain ends when its timer is stopped or
        // replaced.
        final Timer syncTimer = timer;
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run on a background thread; the request and the adapter update are
                // moved to the UI thread.
                getParent().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (syncTimer == timer) {
                            getUpdatedReservations(syncTimer);
                        }
                    }
                });
            }
        };
        timer.schedule(task, SYNC_INTERVAL);
    }

    public void onReservationClicked(Reservation reservation, boolean justCreated, boolean moduleStartsActivity) {
        showReservationDetails(reservation, justCreated, moduleStartsActivity, REQUEST_OPEN_RESERVATION, false);
    }

    /**
     * Stops syncing of reservations.
     */
    @Override
    public void onPause() {
        // Cancelling here stops the background polling while the fragment is not visible.
        super.onPause();
        stopSyncing();
    }

    /**
     * Gets all reservations which were changed/added/removed during the specified delta seconds.
     * When all reservations are retrieved, they get parsed and objects which get new or changed get
     * updated.
     */
    private void getUpdatedReservations(final Timer syncTimer) {
        log("start getUpdatedReservations");

        // Uses the same customer rule as startGetReservationsTask: a customer-specific query for a
        // regular id, a general one otherwise.
        if (getSelectedCustomer() != null && getSelectedCustomer().getId() != AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID) {
            GetReservations getChanged = new GetReservations(getRequestParameter(),
                    getSelectedCustomer().getId(),
                    21, false) {

                @Override
                public void deliverRequestError(RequestError error) {
                    // try again
                    if (syncTimer == timer) {
                        scheduleTimerTask();
                    }
                }

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    // Changes are applied before the next task is scheduled.
                    syncUpdatedReservations(response);
                    if (syncTimer == timer) {
                        scheduleTimerTask();
                    }
                }
            };
            addRequestToQueue(getChanged);
        } else {
            GetReservations getChanged = new GetReservations(getRequestParameter(),
                    35, false) {

                @Override
                public void deliverRequestError(RequestError error) {
                    // try again
                    if (syncTimer == timer) {
                        scheduleTimerTask();
                    }
                }

                @Override
                protected void deliverResponse(ListResponse<Reservation> response) {
                    syncUpdatedReservations(response);
                    if (syncTimer == timer) {
                        scheduleTimerTask();
                    }
                }
            };
            addRequestToQueue(getChanged);
        }
    }

    /**
     * Executes the actual updating of reservations
     *
     * @param response Reservation objects to sync in the list.
     */
    private void syncUpdatedReservations(ListResponse<Reservation> response) {
        log(response.toString());
        // Guards against a response arriving when no adapter exists.
        if (myReservationsAdapter != null) {
            myReservationsAdapter.syncReservations(response.getListData());
        }
    }

    @Override
    public int getMenuItemId() {
        return MainActivity.MY_RESERVATIONS_ID;
    }
}
