package com.zendavio.basebookingapp.adapter;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that handles Autocomplete requests from the Places Geo Data API.
 * Results are encoded as {@link PlaceAutocomplete} objects to store the
 * Place ID and description of the autocompletion.
 */
public class PlaceAutocompleteAdapter
        extends ArrayAdapter<PlaceAutocompleteAdapter.AutocompleteResult> implements Filterable {

    /**
     * Log tag for the query, status and error messages below.
     */
    private static final String TAG = "AutocompleteAdapter";
    private final String baseUrl;
    /**
     * Local entries searched by name before the Places service is asked; may be null.
     */
    private ArrayList<MapElement> mapElements;
    /**
     * Results of the last query, shared by getCount, getItem and getView; null after a failed or
     * unconnected query.
     */
    private ArrayList<AutocompleteResult> mResultList;

    /**
     * The Google API client.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The bounds used for Places Geo Data autocomplete API requests.
     */
    private LatLngBounds mBounds;

    /**
     * The autocomplete filter used to restrict queries to a specific set of place types.
     */
    private AutocompleteFilter mPlaceFilter;

    /**
     * Maximum results returned
     */
    public static final int RESULT_MAX = 5;

    /**
     * Constructor.
     *
     * @param context         Context.
     * @param bounds          Used to specify the search bounds.
     * @param filter          Used to specify place types.
     */
    public PlaceAutocompleteAdapter(Context context, ArrayList<MapElement> mapElements, final String baseUrl,
                                    GoogleApiClient mGoogleApiClient, LatLngBounds bounds,
                                    AutocompleteFilter filter) {
        // getView inflates its own layouts, so this resource only satisfies the superclass.
        super(context, android.R.layout.simple_list_item_2);
        this.mapElements = mapElements;
        this.baseUrl = baseUrl;
        this.mGoogleApiClient = mGoogleApiClient;
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    /**
     * Sets the bounds for all subsequent queries.
     */
    public void setBounds(LatLngBounds bounds) {
        // Used by the next query only; results already shown keep their old bounds.
        mBounds = bounds;
    }

    /**
     * Returns the number of results received in the last autocomplete query.
     */
    @Override
    public int getCount() {
        return mResultList == null ? 0 : mResultList.size();
    }

    /**
     * Returns the row view for an item from the last autocomplete query.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView; a result with neither field set
        // yields null.
        View row = null;
        final AutocompleteResult result = getItem(position);
        if (result.placeAutocomplete != null) {
            final PlaceAutocomplete placeAutocomplete = result.placeAutocomplete;
            // Splits at the first ", " only, e.g. "Main St, Springfield, USA" gives "Main St" and
            // "Springfield, USA".
            String[] desc = placeAutocomplete.description.toString().split(", ", 2);
            if (desc.length > 1) {
                //Wrap text if it has additional info
                row = LayoutInflater.from(getContext()).inflate(
                        android.R.layout.simple_list_item_2, parent, false);
                TextView textView2 = ViewHolder.get(row, android.R.id.text2);
                textView2.setText(desc[1]);
            } else {
                //No additional info
                row = LayoutInflater.from(getContext()).inflate(
                        android.R.layout.simple_list_item_1, parent, false);
            }
            TextView textView = ViewHolder.get(row, android.R.id.text1);
            textView.setText(desc[0]);
        } else if (result.mapElement != null) {
            // Normal MapElement object
            row = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_map_element, parent, false);
            ImageView imageView = ViewHolder.get(row, R.id.map_element_list_entry_image);

            // One dp value for both sides keeps the icon square, e.g. 40 dp at density 2.0 is 80
            // px.
            int image_width_h_dp = 40;
            int image_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    image_width_h_dp, getContext().getResources().getDisplayMetrics());
            int image_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    image_width_h_dp, getContext().getResources().getDisplayMetrics());

            // Change imageView size to defined image_height and image_width
            LinearLayout.LayoutParams image_layout_params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            image_layout_params.height = image_height;
            image_layout_params.width = image_width;
            imageView.setLayoutParams(image_layout_params);

            TextView textView1 = ViewHolder.get(row, R.id.map_element_list_entry_textView_title);
            TextView textView2 = ViewHolder.get(row, R.id.map_element_list_entry_textView_add_info);
            TextView textView3 = ViewHolder.get(row, R.id.map_element_list_entry_textView_distance);

            textView1.setText(result.mapElement.getName());
            // Cleared so the row shows no bitmap until the load below sets one.
            imageView.setImageBitmap(null);
            textView2.setVisibility(View.GONE);
            textView3.setVisibility(View.GONE);

            VolleySingleton.getInstance().loadImage(baseUrl, result.mapElement, imageView, R.drawable.ic_location_dummy, R.drawable.ic_location_dummy, R.drawable.ic_item_dummy, R.drawable.ic_item_dummy, 400, 400);
        }
        return row;
    }

    @Override
    public AutocompleteResult getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is out of range.
        try {
            return mResultList.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<AutocompleteResult> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        // The API successfully returned results.
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The rows change here on the UI thread, together with the notification below.
                mResultList = (ArrayList<AutocompleteResult>) results.values;
                // Zero results, including a failed query, invalidate the list instead of
                // refreshing it.
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Submits an autocomplete query to the Place Autocomplete service. Returns an ordered
     * list of predictions in response.
     */
    private ArrayList<AutocompleteResult> getAutocomplete(CharSequence constraint) {
        ArrayList<AutocompleteResult> resultList;
        if (mGoogleApiClient.isConnected()) {
            resultList = new ArrayList<AutocompleteResult>();

            // Look for local match
            if (mapElements != null) {
                for (MapElement mapElement : mapElements) {
                    // Case-insensitive substring match; once RESULT_MAX local matches are found,
                    // the Places service is never queried.
                    if (mapElement.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        resultList.add(new AutocompleteResult(mapElement));
                        if (resultList.size() == RESULT_MAX)
                            return resultList;
                    }
                }
            }

            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                    mBounds, mPlaceFilter);

            // Wait for predictions, set the timeout.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Toast.makeText(getContext(), "Error contacting API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                // The buffer is released on the error path too, not only after copying.
                autocompletePredictions.release();
                return null;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).

            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            AutocompletePrediction prediction;
            while (iterator.hasNext()) {
                prediction = iterator.next();
                // Get the details of this prediction and copy it into a new PlaceAutocomplete object.
                resultList.add(new AutocompleteResult(new PlaceAutocomplete(
                        prediction.getPlaceId(),
                        prediction.getDescription())));
                // Stops copying once local matches plus predictions reach RESULT_MAX.
                if (resultList.size() == RESULT_MAX)
                    break;
            }

            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();
        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
            resultList = null;
        }
        return resultList;
    }

    // Wrapper class to wrap both PlaceAutocomplete and MapElement result types
    public class AutocompleteResult {
        public PlaceAutocomplete placeAutocomplete;
        public MapElement mapElement;

        public AutocompleteResult(PlaceAutocomplete placeAutocomplete) {
            this.placeAutocomplete = placeAutocomplete;
        }

        public AutocompleteResult(MapElement mapElement) {
            this.mapElement = mapElement;
        }

        /**
         * Returns the description string for this result.
         */
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer("");
            if (placeAutocomplete != null) {
                sb.append(placeAutocomplete);
            } else if (mapElement != null) {
                sb.append(mapElement.getName());
            }
            return sb.toString();
        }
    }

    /**
     * An object representing autocomplete query results.
     */
    public class PlaceAutocomplete {
        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        /**
         * Returns the description string for this prediction.
         */
        @Override
        public String toString() {
            return description.toString();
        }
    }
}
