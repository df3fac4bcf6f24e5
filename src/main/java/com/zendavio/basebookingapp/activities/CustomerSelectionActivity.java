/*
 * Shows a searchable customer list that supports pull-to-refresh and endless scrolling, loads
 * customers 20 per request through GetCustomers, and returns the tapped customer to the caller. A
 * text change, a refresh or base initialization requests offset 0 and replaces the list when the
 * answer arrives. Scrolling near the end requests the next page at loadedCount and appends it.
 * Each request first stops the refresh spinners' idle state and calls cancelRequests for this
 * activity before a new request is queued.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.EndlessScrollListener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.requests.GetCustomers;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;

public class CustomerSelectionActivity extends AbstractWebserviceActivity implements SwipeRefreshLayout.OnRefreshListener {

    private ArrayAdapter<Customer> listAdapter;

    public final static String SELECTED_CUSTOMER = "selected_customer";

    /**
     * The result is set with this code rather than RESULT_OK, and the customer travels under
     * SELECTED_CUSTOMER.
     */
    public final static int RESULT_CUSTOMER_SELECTED = 5555;

    private SwipeRefreshLayout swipeContainer;

    private SwipeRefreshLayout swipeContainerEmpty;

    /**
     * Read when each request is built, so a page load uses whatever query text is current at that
     * moment.
     */
    private String query = "";

    private EndlessScrollListener scrollListener;

    // Customers the server has sent for the query, deleted ones included: the next page's offset.
    private int loadedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_selection);

        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.customer_selection_swipeContainer);
        swipeContainerEmpty = (SwipeRefreshLayout)findViewById(R.id.customer_selection_swipeContainer_empty);
        swipeContainer.setOnRefreshListener(this);
        swipeContainerEmpty.setOnRefreshListener(this);
        Tools.initializeSwipeRefreshLayout(this, swipeContainer);
        Tools.initializeSwipeRefreshLayout(this, swipeContainerEmpty);

        // Reuses recycled rows and lets CustomerAdapter.fillCustomerInTextView write each customer
        // into the single text view.
        listAdapter = new ArrayAdapter<Customer>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if(view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                }
                TextView tv = (TextView)view.findViewById(android.R.id.text1);
                CustomerAdapter.fillCustomerInTextView(CustomerSelectionActivity.this, getItem(position), tv);
                return view;
            }
        };

        final EditText queryView = (EditText)findViewById(R.id.customer_selection_editText_query);
        queryView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, even a single character, restarts from offset 0 and replaces the
                // list when that response arrives.
                query = queryView.getText().toString();
                startGetCustomersTask(0, true);
            }
        });

        ListView customerList = (ListView)findViewById(R.id.customer_selection_listView);
        // While the adapter is empty, the second swipe container is shown instead, so
        // pull-to-refresh still works; setLoading drives both containers.
        customerList.setEmptyView(swipeContainerEmpty);

        // The page and total arguments are ignored; the offset always comes from loadedCount.
        scrollListener = new EndlessScrollListener(5) {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                startGetCustomersTask(loadedCount, false);
            }
        };
        customerList.setOnScrollListener(scrollListener);
        customerList.setAdapter(listAdapter);
        customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Customer customer = listAdapter.getItem(position);
                customerSelected(customer);
            }
        });
    }

    @Override
    public void setLoading(boolean loading) {
        if(swipeContainer != null) {
            swipeContainer.setRefreshing(loading);
        }
        if(swipeContainerEmpty != null) {
            swipeContainerEmpty.setRefreshing(loading);
        }
    }

    private void customerSelected(Customer customer) {
        Intent i = getIntent();
        i.putExtra(SELECTED_CUSTOMER, customer);
        setResult(RESULT_CUSTOMER_SELECTED, i);
        finish();
        useBackTransition();
    }

    @Override
    protected void onBaseInitialized() {
        startGetCustomersTask(0, true);
    }

    /**
     * totalItemCount is sent as the server offset, and clearWhenReady decides whether the arriving
     * page replaces or extends the list.
     */
    public void startGetCustomersTask(int totalItemCount, final boolean clearWhenReady) {

        setLoading(true);
        VolleySingleton.getInstance().cancelRequests(this);
        GetCustomers getCustomers = new GetCustomers(getRequestParameter(), query, true, 20, totalItemCount) {

            @Override
            public void deliverRequestError(RequestError error) {
                // On error only the spinners stop; the list and loadedCount stay unchanged.
                setLoading(false);
            }

            @Override
            protected void deliverResponse(ListResponse<Customer> response) {
                ArrayList<Customer> customers = response.getListData();
                // Counts the raw page before deleted customers are removed. After a reset that
                // returns 20 customers, 2 of them deleted, loadedCount is 20 while the list shows
                // 18, so the next page starts at 20.
                loadedCount = (clearWhenReady ? 0 : loadedCount) + customers.size();
                removeDeletedCustomersFromList(customers);
                // The list is cleared only here, when the response arrives, so the old rows stay
                // visible while the request is running.
                if(clearWhenReady) {
                    listAdapter.clear();
                }
                listAdapter.addAll(customers);
                setLoading(false);
            }
        };
        addRequestToQueue(getCustomers);
    }

    @Override
    public void onRefresh() {
        startGetCustomersTask(0, true);
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }
}
