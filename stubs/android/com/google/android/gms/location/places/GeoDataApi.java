// Stand-in for Google Play services' place search: Play services is an app on the device that this
// host lacks. Hands the query on to Android's Geocoder; addresses inside the given bounds come
// first, as the bounds only bias a search. A prediction's place id is the address's
// "latitude,longitude", so getPlaceById finds the place again from the id alone.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Unlike the Google library, which asks Google's Places service, both calls here read only the
 * device: predictions come from Android's Geocoder, capped at five addresses, and any address
 * without coordinates is dropped. A place carries nothing but the coordinates parsed back from its
 * id. A Geocoder failure returns an error status holding only the in-bounds predictions found so
 * far.
 */
public final class GeoDataApi {

    private static final int MAX_RESULTS = 5;

    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(final GoogleApiClient client,
            final String query, final LatLngBounds bounds, AutocompleteFilter filter) {
        return new PendingResult<>(new Callable<AutocompletePredictionBuffer>() {
            @Override
            public AutocompletePredictionBuffer call() {
                List<AutocompletePrediction> inside = new ArrayList<>();
                List<AutocompletePrediction> outside = new ArrayList<>();
                try {
                    for (Address address : find(new Geocoder(client.getContext()), query)) {
                        if (address.hasLatitude() && address.hasLongitude()) {
                            LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
                            AutocompletePrediction prediction = new AutocompletePrediction(
                                    latLng.latitude + "," + latLng.longitude, describe(address));
                            (bounds == null || bounds.contains(latLng) ? inside : outside).add(prediction);
                        }
                    }
                } catch (IOException | IllegalArgumentException | InterruptedException e) {
                    return new AutocompletePredictionBuffer(new Status(Status.ERROR, e.getMessage()), inside);
                }
                inside.addAll(outside);
                return new AutocompletePredictionBuffer(new Status(Status.SUCCESS, null), inside);
            }
        });
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, final String... placeIds) {
        return new PendingResult<>(new Callable<PlaceBuffer>() {
            @Override
            public PlaceBuffer call() {
                List<Place> places = new ArrayList<>();
                try {
                    for (String placeId : placeIds) {
                        String[] latLng = placeId.split(",");
                        places.add(new Place(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    return new PlaceBuffer(new Status(Status.ERROR, "Unknown place id"), places);
                }
                return new PlaceBuffer(new Status(Status.SUCCESS, null), places);
            }
        });
    }

    // From Android 13 on the Geocoder answers through a listener; the blocking call is deprecated.
    private static List<Address> find(Geocoder geocoder, String query) throws IOException, InterruptedException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return geocoder.getFromLocationName(query, MAX_RESULTS);
        }
        final List<Address> found = new ArrayList<>();
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                found.addAll(addresses);
                done.countDown();
            }

            @Override
            public void onError(String errorMessage) {
                error[0] = errorMessage;
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new IOException("Geocoder gave no answer");
        }
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
        return found;
    }

    private static String describe(Address address) {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        if (lines.isEmpty() && address.getFeatureName() != null) {
            lines.add(address.getFeatureName());
        }
        return TextUtils.join(", ", lines);
    }
}
