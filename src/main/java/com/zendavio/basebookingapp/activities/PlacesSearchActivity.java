/*
 * Search screen offering Google Places autocomplete suggestions together with the map elements
 * from the incoming BookDataWrapper, through one adapter. That adapter feeds both the
 * AutoCompleteTextView dropdown and a results ListView, and both share one click listener. Picking
 * a map element returns it at once. Picking a place suggestion asks the Places Geo Data API for
 * details, and the callback returns either the place's viewport or its LatLng in the result
 * intent. The GoogleApiClient is auto-managed by this activity, and connection failures are
 * reported to onConnectionFailed.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.PlaceAutocompleteAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.Tools;

public class PlacesSearchActivity extends AbstractWebserviceActivity implements
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "PlacesSearchActivity";
    /**
     * GoogleApiClient wraps our service connection to Google Play Services and provides access
     * to the Places Geo Data API.
     */
    protected GoogleApiClient mGoogleApiClient;

    private PlaceAutocompleteAdapter mAdapter;

    public static final String EXTRA_VIEWPORT = "viewport";
    public static final String EXTRA_LAT_LNG = "lat_lng";
    public static final String EXTRA_MAP_ELEMENT = "mapelement";

    public static final String EXTRA_LAT_LNG_BOUNDS = "lat_lng_bounds";

    public static String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

    private AutoCompleteTextView mAutocompleteView;

    private BookDataWrapper bookDataWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle and routes connection failures to this class.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        setContentView(R.layout.activity_places_search);

        mAutocompleteView = (AutoCompleteTextView) findViewById(R.id.places_autocompleteTextView_search);

        // May be null when the caller passes no bounds; it is handed to the adapter as is.
        LatLngBounds bounds = getIntent().getParcelableExtra(EXTRA_LAT_LNG_BOUNDS);

        bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);

        // Without a wrapper the adapter receives no map elements.
        mAdapter = new PlaceAutocompleteAdapter(this,
                bookDataWrapper != null? bookDataWrapper.getMapElements() : null,
                getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(),
                mGoogleApiClient,
                bounds,
                null);
        mAutocompleteView.setAdapter(mAdapter);
        // The hint uses the action bar text color at 30% alpha.
        mAutocompleteView.setHintTextColor(Tools.adjustAlphaForColor(getResources().getColor(R.color.actionbar_text), 0.3f));



        final ListView listViewResults = (ListView) findViewById(R.id.places_listView_results);
        // The footer is added before setAdapter and marked not selectable, so tapping it triggers
        // no item click.
        listViewResults.addFooterView(getLayoutInflater().inflate(R.layout.list_footer_places, null, false), null, false);
        listViewResults.setAdapter(mAdapter);
        listViewResults.setOnItemClickListener(mAutocompleteClickListener);


        Toolbar toolbar = (Toolbar) findViewById(R.id.places_toolbar);
        if (toolbar != null) {

            // The back arrow is tinted with SRC_IN so it takes the action bar text color whatever
            // its own color is.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);

            int actionbarTextColor = getResources().getColor(R.color.actionbar_text);

            if (drawable != null)
                drawable.setColorFilter(actionbarTextColor, PorterDuff.Mode.SRC_IN);

            toolbar.setNavigationIcon(drawable);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigation goes through onBackPressed so the slide-down transition is
                    // applied here too.
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onBaseInitialized() {

    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the selected item from the Adapter. It is either a place suggestion
             or a map element.
              */
            PlaceAutocompleteAdapter.AutocompleteResult result = mAdapter.getItem(position);

            if (result != null) {
                if (result.placeAutocomplete != null) {
                    PlaceAutocompleteAdapter.PlaceAutocomplete item = result.placeAutocomplete;

                    // The place id is turned into a String for getPlaceById.
                    final String placeId = String.valueOf(item.placeId);
                    Log.i(TAG, "Autocomplete item selected: " + item.description);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);
                    // The lookup is asynchronous; the activity stays open until
                    // mUpdatePlaceDetailsCallback handles the reply.
                    placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

                    Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
                } else if (result.mapElement != null) {
                    setLastUIAction("mapElementSelected");
                    Intent i = getIntent();
                    // The cast makes putExtra use its Parcelable overload.
                    i.putExtra(EXTRA_MAP_ELEMENT, (Parcelable) result.mapElement);
                    setResult(RESULT_OK, i);
                    finish();
                    useSlideDownTransition();
                }
            }
        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The error code is both logged and shown to the user in a short toast.
        log("onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this, "Could not connect to Google API Client: Error " +
                connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // On failure the buffer is released and the activity stays open, so the user can pick
            // again.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " +
                        places.getStatus().toString());
                places.release();

                return;
            }
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            setLastUIAction("placeSelected");
            // Extras are added to the original intent. Only one of EXTRA_VIEWPORT or EXTRA_LAT_LNG
            // is set, so the caller must check for both.
            Intent i = getIntent();
            // The viewport may be null
            if (place.getViewport() == null) {
                i.putExtra(EXTRA_LAT_LNG, place.getLatLng());
            } else {
                i.putExtra(EXTRA_VIEWPORT, place.getViewport());
            }
            setResult(RESULT_OK, i);
            finish();
            useSlideDownTransition();
            // The buffer is released after the place's values have been copied into the intent.
            places.release();
        }
    };

}
