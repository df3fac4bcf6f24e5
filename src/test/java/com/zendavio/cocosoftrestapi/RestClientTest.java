/*
 * Each test queues requests on the shared Volley queue and keeps what their callbacks deliver in
 * one-element arrays. It waits until every expected answer has arrived, then asserts on the parsed
 * values or on what the server now holds. Any unexpected answer or error fails the test from
 * inside its callback. The @Before and @After pair moves both the JDK and the Joda default zone to
 * Asia/Kathmandu and back, so every date conversion runs under a non-whole-hour offset.
 */
package com.zendavio.cocosoftrestapi;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.zendavio.basebookingapp.Screens;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.CheckResultType;
import com.zendavio.cocosoftrestapi.enums.InsuranceType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.requests.DeleteReservation;
import com.zendavio.cocosoftrestapi.requests.GetCostEstimates;
import com.zendavio.cocosoftrestapi.requests.GetReservation;
import com.zendavio.cocosoftrestapi.requests.GetReservationOffers;
import com.zendavio.cocosoftrestapi.requests.GetReservations;
import com.zendavio.cocosoftrestapi.requests.GsonRequest;
import com.zendavio.cocosoftrestapi.requests.PostReservationRequest;
import com.zendavio.cocosoftrestapi.requests.RequestParameter;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The REST client's requests as the app queues them, against the server replacement. The device
 * runs in a zone away from UTC (+05:45), so local and UTC dates differ as they do on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest extends Screens {

    /**
     * Milliseconds per minute, used both to turn time differences into minutes and to round times
     * down to a whole minute.
     */
    private static final long MINUTE = 60000L;
    /**
     * Holds the defaults found before each test; restoreTheZone puts them back so later tests in
     * the same JVM keep their zone.
     */
    private TimeZone zone;
    private DateTimeZone jodaZone;

    @Before
    public void moveTheDeviceAwayFromUtc() {
        zone = TimeZone.getDefault();
        jodaZone = DateTimeZone.getDefault();
        // java.util and Joda keep separate default zones, so both are set; setting only one would
        // leave Joda conversions in the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kathmandu"));
    }

    @After
    public void restoreTheZone() {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(jodaZone);
    }

    @Test
    public void answerIsParsedIntoTheTypesWithItsDates() {
        // Anonymous callbacks may capture only effectively final locals, so each result goes into
        // an array element that the callback can write.
        final Reservation[] reservation = new Reservation[1];
        final ListResponse<?>[] page = new ListResponse<?>[1];
        queue(new GetReservation(parameter("anna-secret", 0), 5002) {
            @Override
            protected void deliverResponse(Reservation response) {
                reservation[0] = response;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                fail(String.valueOf(requestError.getCocosoftErrorResponse()));
            }
        });
        // The second page of one of anna's two reservations, newest first.
        queue(new GetReservations(parameter("anna-secret", 0), 11, 1, 1) {
            @Override
            protected void deliverResponse(ListResponse<Reservation> response) {
                page[0] = response;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                fail(String.valueOf(requestError.getCocosoftErrorResponse()));
            }
        });
        // Both requests are queued before this wait, so they run side by side and the test waits
        // only once.
        waitUntil("the reservation and the page", () -> reservation[0] != null && page[0] != null);

        Reservation r = reservation[0];
        assertEquals("VW up!", r.getItem().getName());
        assertEquals("Anna Berger", r.getCustomer().getName());
        assertEquals(InsuranceType.TripInsurance, r.getInsuranceType());
        assertEquals(UsageStateType.NotInUseYet, r.getUsageState());
        // The seed starts it 180 minutes after the quarter hour the server started in.
        long minutesAhead = (r.getFromUtc().getTime() - System.currentTimeMillis()) / MINUTE;
        // The quarter hour lies up to 15 minutes before now, and the start is 180 minutes after
        // it, so 165 to 180 minutes remain; for example, started at 10:00, checked at 10:14:30,
        // the start 13:00 is 165 minutes away after truncation, and 164 leaves a minute of slack.
        assertTrue("starts in " + minutesAhead + " min", minutesAhead >= 164 && minutesAhead <= 180);
        // The same start read as local time (Date), as UTC (UTCDate) and, less 15 minutes, as Joda DateTime.
        assertEquals(r.getFromUtc().getTime(), r.getFrom().getTime());
        assertEquals(r.getUntilUtc().getTime(), r.getUntil().getTime());
        assertEquals(r.getFromUtc().getTime() - 15 * MINUTE, r.getBehaviour().getUtcTimeWhenCarCanBeOpened().getMillis());

        // The total counts both reservations while the page holds only the one asked for.
        assertEquals(2, page[0].getMaxCount().intValue());
        assertEquals(1, page[0].getListData().size());
        // The cast is needed because the array was declared with ListResponse<?>.
        Reservation older = (Reservation) page[0].getListData().get(0);
        assertEquals(5001, older.getId().intValue());
        assertEquals(UsageStateType.HasBeenUsedAndUsageIsEnded, older.getUsageState());
    }

    @Test
    public void requestCarriesItsDatesAndValuesToTheServer() {
        // Tomorrow on the minute, two hours: free and within the provider's limits at any hour.
        final Date from = new Date((System.currentTimeMillis() / MINUTE + 24 * 60) * MINUTE);
        final Date until = new Date(from.getTime() + 120 * MINUTE);
        final RequestParameter anna = parameter("anna-secret", 0);
        final ListResponse<?>[] offers = new ListResponse<?>[1];
        final EstimateResult[] estimate = new EstimateResult[1];
        final boolean[] revoked = new boolean[1];

        ReservationRequest request = new ReservationRequest().setItemId(102).setCityId(1).setCustomerId(11)
                .setFrom(from).setUntil(until).setDriverId("D11").setReservationType(1);
        // The offers can only be asked for inside deliverRequestId, because their request needs
        // the id that the post returns.
        queue(new PostReservationRequest(anna, request) {
            @Override
            public void deliverRequestId(int reservationRequestId) {
                queue(new GetReservationOffers(anna, reservationRequestId) {
                    @Override
                    protected void deliverResponse(ListResponse<ReservationOffer> response) {
                        offers[0] = response;
                    }

                    @Override
                    public void deliverRequestError(RequestError requestError) {
                        fail(String.valueOf(requestError.getCocosoftErrorResponse()));
                    }
                });
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                fail(String.valueOf(requestError.getCocosoftErrorResponse()));
            }
        });
        // Query values: a Date, an int, a Boolean and a list of ids.
        queue(new GetCostEstimates(anna, new Customer(11, "Anna Berger"), "1", from, until, 80, true) {
            @Override
            protected void deliverResponse(EstimateResult response) {
                estimate[0] = response;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                fail(String.valueOf(requestError.getCocosoftErrorResponse()));
            }
        });
        // A query value with the characters that separate or escape query pairs.
        final String comment = "Müller & Söhne = 100% sicher?";
        queue(new DeleteReservation(anna, 5002, comment) {
            @Override
            protected void deliverResponse(String response) {
                revoked[0] = true;
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                fail(String.valueOf(requestError.getCocosoftErrorResponse()));
            }
        });
        // The delete answer is a String with nothing checked in it, so a flag records only that it
        // arrived.
        waitUntil("the offers, the estimate and the revocation", () -> offers[0] != null && estimate[0] != null && revoked[0]);

        assertEquals(1, offers[0].getListData().size());
        ReservationOffer offer = (ReservationOffer) offers[0].getListData().get(0);
        assertEquals(102, offer.getItem().getId());
        assertEquals(CheckResultType.Ok, offer.getCheckResult().get(CheckResult.summary));
        // Date equality compares milliseconds, so mixing up local and UTC time would shift this by
        // 345 minutes under the +05:45 zone.
        assertEquals(from, offer.getFromUtc());
        assertEquals(until, offer.getUntilUtc());

        assertEquals(from, estimate[0].getParameters().getFrom());
        assertEquals(until, estimate[0].getParameters().getUntil());
        // 2 h at 4.50, 30 km beyond the 50 included at 0.25, fee 1.00 and insurance 6.00.
        assertEquals(23.5, estimate[0].getEstimatesPerCategory().get(1).getTotal(), 0.001);

        JsonObject held = onServer(5002);
        // A revoked reservation stays on the server with the state Cancelled rather than being
        // removed.
        assertEquals("Cancelled", held.get("state").getAsString());
        // The text must come back unchanged, so the ampersand, equals sign and percent sign
        // survive encoding as query values.
        assertEquals(comment, held.get("callcenterComment").getAsString());
    }

    @Test
    public void errorBodyBecomesTheRequestError() {
        final RequestError[] errors = new RequestError[2];
        // Retries allowed, yet an unauthorized answer must not be asked again.
        GsonRequest<Reservation> wrongPassword = new GetReservation(parameter("wrong", 2), 5002) {
            @Override
            protected void deliverResponse(Reservation response) {
                fail("answered with a wrong password");
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                errors[0] = requestError;
            }
        };
        // A reference is kept so that its retry policy can be read after the error arrives.
        queue(wrongPassword);
        // Reservation 5001 lies in the past.
        queue(new DeleteReservation(parameter("anna-secret", 0), 5001) {
            @Override
            protected void deliverResponse(String response) {
                fail("revoked a past reservation");
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                errors[1] = requestError;
            }
        });
        waitUntil("both errors", () -> errors[0] != null && errors[1] != null);

        assertEquals(401, errors[0].getVolleyError().networkResponse.statusCode);
        assertEquals(GsonRequest.SUCCESSCODE_LOGIN_FAILED, errors[0].getCocosoftErrorResponse().getSuccessCode());
        assertEquals("Wrong user name or password", errors[0].getCocosoftErrorResponse().getMessage());
        // Two retries were allowed, so a count of 0 shows the 401 answer was not sent again.
        assertEquals(0, wrongPassword.getRetryPolicy().getCurrentRetryCount());

        assertEquals(400, errors[1].getVolleyError().networkResponse.statusCode);
        assertEquals(-10205033, errors[1].getCocosoftErrorResponse().getSuccessCode());
        assertEquals("Reservation 5001 can no longer be revoked", errors[1].getCocosoftErrorResponse().getMessage());
    }

    /**
     * Every test logs in as the same user against the local server; only the password and the
     * retry count differ.
     */
    private static RequestParameter parameter(String password, int retries) {
        return new RequestParameter(new Login("anna", password), "http://localhost:18080/api/", 15000, retries, false);
    }

    /**
     * All requests share the one VolleySingleton queue, with the Robolectric application as
     * context.
     */
    private static void queue(Request<?> request) {
        VolleySingleton.getInstance().addRequestToQueue(request, RuntimeEnvironment.getApplication());
    }
}
