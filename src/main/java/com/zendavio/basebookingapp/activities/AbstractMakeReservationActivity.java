/*
 * Turns a user's choice into a reservation request and shows the offers the server returns.
 * makeReservation fills a ReservationRequest from a map element, location or offer, adds dates,
 * customer, driver and type, and posts it. The server returns a request id, which is used to fetch
 * offers; onMakeReservationSuccessful then splits those offers by their summary check. Passing
 * offers go to the subclass through openOffers, while an empty list, or a list where every offer
 * failed, ends in an error message.
 */
package com.zendavio.basebookingapp.activities;

import android.text.TextUtils;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.joda.time.DateTime;

public abstract class AbstractMakeReservationActivity extends AbstractLocationListenerActivity {

    public static final int REQUEST_OPEN_OFFER = 9876;

    public void onMakeReservationClicked(MapElement item,
                                         Date reservationStart, Date reservationEnd, int reservationTypeId, String driverId) {
        setLastUIAction("onMakeReservationClicked");

        // A count of zero skips the request without any message; any other count proceeds.
        int numberOfFreeItems = item.getNumberOfAvailableItems();

        if (numberOfFreeItems != 0) {
            makeReservation(item, reservationStart, reservationEnd, reservationTypeId, driverId);
        }
    }

    public void makeReservation(Object object, Date reservationStart,
                                Date reservationEnd, int reservationTypeId, String driverId) {

        // This class hides the dialog in onOffersEmpty and on the all-failed path, but not when
        // offers pass and go to openOffers.
        showProgressDialog(R.string.general_please_wait);
        ReservationRequest reservationRequest = new ReservationRequest();

        // check selected object
        if (object instanceof MapElement) {
            MapElement item = (MapElement) object;
            // A map element that is not an Item is booked through its location as a class booking.
            if (item.getType() == MapElementType.Item)
                reservationRequest.setItemId(item.getId());
            else
                // class booking
                reservationRequest.setLocationId(item.getId());
            reservationRequest.setCityId(item.getCityId());
        } else if (object instanceof Location) {
            Location location = (Location) object;
            reservationRequest.setLocationId(location.getId());
            reservationRequest.setCityId(location.getCityId());
        } else if (object instanceof ReservationOffer) {
            // Offer selected
            ReservationOffer offer = (ReservationOffer) object;
            // A class-booked offer reserves a category at a location instead of one specific item.
            if (offer.isClassbooked())
                // class booking
                reservationRequest.setCategoryId(offer.getCategory().getId()).setLocationId(offer.getLocation().getId());
            else
                reservationRequest.setItemId(offer.getItem().getId());
            reservationRequest.setCityId(offer.getCity().getId());
        }

        // An object of none of the three types leaves item, location and city unset; the request
        // still carries customer, dates, driver and type.
        reservationRequest.setCustomerId(getSelectedCustomer().getId());
        // if free-floating only then set from and end date with timeperiod from HandsOnTime
        if (isFreeFloatingOnly()) {
            // Free-floating only ignores the passed dates: from is now, and until is now plus the
            // provider's hands-on time. For example, 30 minutes gives a window that ends 30
            // minutes from now.
            reservationRequest.setFrom(new Date()).setUntil(DateTime.now()
                    .plusMinutes(getProviderConfiguration().getReservationParameter().getHandsOnTimeInMinutes()).toDate());
        } else {
            reservationRequest.setFrom(reservationStart).setUntil(reservationEnd);
        }

        reservationRequest.setDriverId(driverId);
        reservationRequest.setReservationType(reservationTypeId);
        startReservationRequestRequest(reservationRequest);
    }

    public void startGetReservationOffersRequest(int requestId) {
        GetReservationOffers request = new GetReservationOffers(getRequestParameter(), requestId) {

            @Override
            protected void deliverResponse(
                    ListResponse<ReservationOffer> response) {
                onMakeReservationSuccessful(
                        response.getListData());
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                onError(requestError);
            }
        };
        addRequestToQueue(request);
    }

    public void startReservationRequestRequest(
            ReservationRequest reservationRequest) {
        PostReservationRequest request = new PostReservationRequest(
                getRequestParameter(), reservationRequest) {
            @Override
            public void deliverRequestId(int id) {
                // The post delivers only a request id. Offers are fetched by a second request
                // keyed by that id, and its response ends in onMakeReservationSuccessful.
                startGetReservationOffersRequest(id);
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                onError(requestError);
            }
        };
        addRequestToQueue(request);
    }

    public void onMakeReservationSuccessful(ArrayList<ReservationOffer> offers) {

        final ArrayList<ReservationOffer> okOffers = new ArrayList<ReservationOffer>();
        ArrayList<ReservationOffer> notOkOffers = new ArrayList<ReservationOffer>();
        // check offers
        if (offers.isEmpty()) {
            // no offers were returned
            onOffersEmpty();
        } else {

            for (ReservationOffer offer : offers) {
                // Only the summary result decides: an offer is kept unless its summary is NotOk,
                // whatever its other checks say.
                if (offer.getCheckResult()
                        .get(CheckResult.summary)
                        .equals(CheckResultType.NotOk))
                    // summary check failed
                    notOkOffers.add(offer);
                else
                    okOffers.add(offer);
            }

            if (okOffers.isEmpty()) {
                // no offer passed the checks
                setLoading(false);
                hideProgressDialog();

                // The set merges results that several offers share, and summary is removed because
                // it only marks overall failure. For example, one offer failing X and Y and
                // another failing Y yield two lines, X and Y, in set order.
                HashSet<CheckResult> errors = new HashSet<CheckResult>();
                for (ReservationOffer notOkOffer : notOkOffers) {
                    ArrayList<CheckResult> subErrors = notOkOffer
                            .getCheckResultsForCheckResultType(CheckResultType.NotOk);
                    errors.addAll(subErrors);
                }
                errors.remove(CheckResult.summary);

                // create error string

                ArrayList<String> errorString = new ArrayList<String>();
                for (CheckResult error : errors) {
                    errorString.add(getString(Tools
                            .getErrorStringRessourceIdForCheckResult(error)));
                }

                showError(TextUtils.join("\n", errorString));
            } else {

                openOffers(okOffers);
            }
        }
    }

    public void onOffersEmpty() {
        showError("No matching Item found!");
        hideProgressDialog();
    }

    public abstract void openOffers(ArrayList<ReservationOffer> offers);

    public void openOffer(ReservationOffer offer) {
        // Wraps a single offer in a list so that the subclass's openOffers handles one offer and
        // many offers the same way.
        ArrayList<ReservationOffer> selectedOffer = new ArrayList<ReservationOffer>();
        selectedOffer.add(offer);
        openOffers(selectedOffer);
    }

    protected abstract EstimateResult getEstimateResult();
}
