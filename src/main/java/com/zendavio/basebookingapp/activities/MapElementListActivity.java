/*
 * Shows the map elements carried by the incoming BookDataWrapper as a list and starts a
 * reservation for the element the user taps, passing along the wrapper's start, end, default
 * booking type and driver. openOffers then routes a list of offers by its size: one offer opens
 * BookActivity, several open LocationActivity, both for result under REQUEST_OPEN_OFFER. When
 * BookActivity reports an item as no longer available, that element is removed from the list by
 * item id. Location updates are forwarded to the adapter.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.MapElementAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;

public class MapElementListActivity extends AbstractMakeReservationActivity {

    /**
     * Intent extra key for the wrapper; it matches the literal "bookDataWrapper" used when the
     * wrapper is handed on to BookActivity and LocationActivity.
     */
    public static String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

    private ListView mapElementListView;
    private MapElementAdapter mapElementAdapter;

    private BookDataWrapper bookDataWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_element_list);

        // The caller must supply this extra: the wrapper is dereferenced below and in later
        // callbacks without a null check.
        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);

        if (getSupportActionBar() != null) {
            // The time-period subtitle is only shown when the app is not limited to free-floating
            // bookings.
            if (!isFreeFloatingOnly()) {
               String times = Tools.getStringForTimePeriod(
                       this,
                       bookDataWrapper.getStart(),
                       bookDataWrapper.getEnd());
                getSupportActionBar().setSubtitle(times);
            }
        }

        ArrayList<MapElement> mapElements = bookDataWrapper.getMapElements();
        // Base URL, km flag and currency symbol come from configuration; the estimate result lets
        // the adapter show prices per element.
        mapElementAdapter = new MapElementAdapter(this,
                getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(),
                mapElements,
                bookDataWrapper.getEstimateResult(),
                getProviderConfiguration().getCurrencySymbol(),
                getRuntimeConfiguration().getGeneralConfiguration().getUseKM()
        );

        mapElementListView = (ListView) findViewById(R.id.map_element_list_list_view);
        // The empty-text view replaces the list whenever the wrapper carries no map elements.
        mapElementListView.setEmptyView(findViewById(R.id.map_element_list_textViewempty));
        mapElementListView.setAdapter(mapElementAdapter);

        mapElementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MapElement mapElement = mapElementAdapter.getItem(i);
                onMakeReservationClicked(mapElement,
                        bookDataWrapper.getStart(),
                        bookDataWrapper.getEnd(),
                        bookDataWrapper.getDefaultBookingTypeId(),
                        bookDataWrapper.getDriverId());
            }
        });
    }

    @Override
    protected void onUpdateLocation(Location location) {
        // The adapter only exists after onCreate, so any location update that arrives earlier is
        // dropped.
        if (mapElementAdapter != null) {
            mapElementAdapter.setLocation(location);
        }
    }

    @Override
    protected void onBaseInitialized() {
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9876: reservation request, 1211: item is no longer available
        if ((requestCode == REQUEST_OPEN_OFFER) && (resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE)) {
            // Because hasExtra is checked first, the -1 default is never used as an id.
            if ((data != null) && (data.hasExtra("item_id"))) {
                mapElementAdapter.deleteMapElementByItemId(data.getIntExtra("item_id", -1));
                // Without this the list keeps drawing the removed element.
                mapElementAdapter.notifyDataSetChanged();
            }
            // The notice is shown even when no item id came back.
            showInfo(R.string.info_item_not_available_anymore);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected EstimateResult getEstimateResult() {
        return bookDataWrapper.getEstimateResult();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    @Override
    public void openOffers(ArrayList<ReservationOffer> offersToOpen) {
        if (offersToOpen != null) {
            // For example, 1 offer opens BookActivity with that single offer, 0 offers shows an
            // error, and 3 offers open LocationActivity with all three so one can be picked.
            if (offersToOpen.size() == 1) {
                Intent intent = new Intent(this, BookActivity.class);
                intent.putExtra("reservationOffer", offersToOpen.get(0));
                intent.putExtra("estimateResult", getEstimateResult());
                intent.putExtra("bookDataWrapper", bookDataWrapper);
                startActivityForResult(intent, REQUEST_OPEN_OFFER);

                useNextTransition();
            } else if (offersToOpen.size() == 0) {
                showError(R.string.error_message_no_item_found);
            } else {
                Intent intent = new Intent(this, LocationActivity.class);
                intent.putExtra("offers", offersToOpen);
                intent.putExtra("estimateResult", getEstimateResult());
                intent.putExtra("bookDataWrapper", bookDataWrapper);
                startActivityForResult(intent, REQUEST_OPEN_OFFER);

                useNextTransition();
            }
            // The progress dialog is hidden on every path, including the null and empty cases.
            hideProgressDialog();
        } else {
            showError(R.string.error_message_no_item_found);
            hideProgressDialog();
        }
    }


    /**
     * Returns the chosen element to the caller on the original intent under "mapelement" with
     * RESULT_OK; the cast makes putExtra use its Parcelable overload.
     */
    public void onFindMapElementClicked(MapElement mapElement) {
        Intent i = getIntent();
        i.putExtra("mapelement", (Parcelable) mapElement);
        setResult(RESULT_OK, i);
        finish();
        useBackTransition();
    }
}
