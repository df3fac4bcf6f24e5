/*
 * Static helpers for a booking app's screens. They turn server check results, numeric result codes
 * and reservation usage states into string and color resources. They also format dates, time
 * spans, distances, mileage and money, pick map marker icons, draw text onto bitmaps, check
 * connectivity and location settings, and load JSON assets. getRealUsageStateForReservation
 * derives the display state that feeds isReservationOver and the message and color lookups.
 * getStringForTimePeriod builds on formatDateOnly and isSameDay, and formatAddInfoForItem combines
 * interpretFuelLevel with formatMoneyAmount. The distance and mileage formatters read the unit and
 * the cap from the calling activity's runtime configuration.
 */
package com.zendavio.basebookingapp.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.AdditionalContent;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.cocosoftrestapi.entities.Estimate;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.CheckResult;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Every member is static, so callers use the class directly and never create an instance.
 */
public class Tools {

    private static final String LOG_TAG = "ExampleApp";

    public static final String EVENT_LABEL_VALUE_DELIMITER = ";";

    public static final int SNACKBAR_VISIBILITY_LENGTH = 4000;

    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String OUT_JSON = "/json";

    private static final double MILES_KONSTANT = 0.621371192;

    private static Gson gson = new Gson();

    /**
     * Returns the period formatter used for properly formating the strings from
     * period objects.
     *
     * @param context Context used to load the localized unit strings.
     * @return The period formatter.
     */
    public static PeriodFormatter getPeriodFormatter(Context context) {

        // Joda prints only the day, hour and minute fields that are non-zero, picks the singular
        // or plural suffix from the value, and puts the "and" separator only between two printed
        // fields, so 1 day 2 hours 0 minutes becomes "1 day and 2 hours" with the localized words.
        // By default a zero period still prints its last field, as "0 minutes".
        return new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix(" " + context.getString(R.string.day),
                        " " + context.getString(R.string.days))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendHours()
                .appendSuffix(" " + context.getString(R.string.hour),
                        " " + context.getString(R.string.hours))
                .appendSeparator(" " + context.getString(R.string.and) + " ")
                .appendMinutes()
                .appendSuffix(" " + context.getString(R.string.minute),
                        " " + context.getString(R.string.minutes)).toFormatter();
    }

    /**
     * Maps each listed CheckResult constant to the string resource that explains it to the user,
     * so a server validation outcome can be shown as text.
     */
    public static final int getErrorStringRessourceIdForCheckResult(CheckResult cr) {

        // Stays -1 for any constant the switch does not list, so callers must check for -1 before
        // passing the result to getString. A null argument throws a NullPointerException at the
        // switch on the enum.
        int resultRessourceId = -1;
        switch (cr) {
            case beginMaximum:
                resultRessourceId = R.string.beginmaximum;
                break;
            case beginMinimum:
                resultRessourceId = R.string.beginminimum;
                break;
            case bookingQuotaCheck:
                resultRessourceId = R.string.bookingquotacheck;
                break;
            case changeReservationData:
                resultRessourceId = R.string.changereservationdata;
                break;
            case changeStartDatebackBeforeBegin:
                resultRessourceId = R.string.changestartdatebackbeforebegin;
                break;
            case changeStartPostponeBeforeBegin:
                resultRessourceId = R.string.changestartpostponebeforebegin;
                break;
            case changeStopDatebackAfterEnd:
                resultRessourceId = R.string.changestopdatebackafterend;
                break;
            case changeStopDatebackBeforeBegin:
                resultRessourceId = R.string.changestopdatebackbeforebegin;
                break;
            case changeStopPostponeAfterEnd:
                resultRessourceId = R.string.changestoppostponeafterend;
                break;
            case changeStopPostponeBeforeBegin:
                resultRessourceId = R.string.changestoppostponebeforebegin;
                break;
            case durationMaximum:
                resultRessourceId = R.string.durationmaximum;
                break;
            case durationMinimum:
                resultRessourceId = R.string.durationminimum;
                break;
            case nonMovableReservationsWillBeCancelled:
                resultRessourceId = R.string.nonmovablereservationswillbecancelled;
                break;
            case revokeReservation:
                resultRessourceId = R.string.revokereservation;
                break;
            case terminationDate:
                resultRessourceId = R.string.terminationdate;
                break;
            case itemNormallyNotAllowedForCustomer:
                resultRessourceId = R.string.itemNormallyNotAllowedForCustomer;
                break;
        }

        return resultRessourceId;
    }

    /**
     * Gives a null calendar an empty string, today's date the localized "today" label, and any
     * other date the device's short localized date format. Unlike formatDateOnly it has no
     * "tomorrow" case.
     */
    public static String getDateString(Calendar calendar, Context context) {

        String dateString = "";

        if (calendar == null) {
            dateString = "";

        } else {

            // The calendar is reduced to epoch milliseconds, so both the today check and the
            // formatting use the device's current time zone, whatever zone the calendar carries.
            long miliseconds = calendar.getTime().getTime();
            java.text.DateFormat localizedDateFormat = DateFormat
                    .getDateFormat(context);

            // Check if its today

            if (DateUtils.isToday(miliseconds)) {
                dateString = context.getString(R.string.today);
            } else {
                dateString = localizedDateFormat.format(miliseconds);

            }

        }

        return dateString;

    }

    /**
     * Loads an image file as a downsampled thumbnail whose smaller side stays at least 70 pixels,
     * which saves memory compared with decoding the full image.
     */
    public static Bitmap decodeFile(String fName) {
        final int IMAGEMAXSIZE = 70;
        Bitmap b = null;
        try {
            // Decode the image bounds only
            File f = new File(fName);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // This first pass reads only the image's width and height into o and allocates no
            // pixels, so the sample size can be picked before the real decode.
            o.inJustDecodeBounds = true;

            InputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int scale = 1;
            // The scale keeps doubling while both halved sides would still be at least 70. For a
            // 1000x800 image: scale 1 gives 500 and 400, so 2; 250 and 200, so 4; 125 and 100, so
            // 8; then 62 is under 70 and the loop stops at 8.
            while ((o.outWidth / scale / 2 >= IMAGEMAXSIZE) &&
                    (o.outHeight / scale / 2 >= IMAGEMAXSIZE)) {
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass decodes on a fresh stream with inSampleSize 8 from the example,
            // giving about 125x100 pixels. Power-of-two values are the ones BitmapFactory handles
            // exactly.
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in, null, o2);
            in.close();

        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        // The result is null when the file is missing, a read fails, or BitmapFactory cannot
        // decode the data, because both exception handlers are empty.
        return b;
    }

    /**
     * Checks, if the current Android Version is higher or equal than the one
     * provided in the parameter.
     *
     * @param android_version_code The version code from which to check
     * @return True or false
     */
    public static boolean isMinAndroidVersion(int android_version_code) {
        final int version = Build.VERSION.SDK_INT;
        return version >= android_version_code;
    }

    public static Bitmap drawTextToBitmap(Context gContext,
                                          String textColor, String backColor, String frontColor,
                                          int size,
                                          String gText) {

        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a color name, and
        // throws IllegalArgumentException for anything else before any drawing starts.
        int mtc = Color.parseColor(textColor);
        int mbc = Color.parseColor(backColor);
        int mfc = Color.parseColor(frontColor);

        return drawTextToBitmap(gContext, mtc, mbc, mfc, size, gText);
    }

    /**
     * Draws a centered text label over a copy of the drawable resource gResId and returns that
     * copy; the resource bitmap itself is left unchanged.
     */
    public static Bitmap drawTextToBitmap(Context gContext,
                                          int textColor,
                                          int gResId,
                                          String gText) {
        Resources resources = gContext.getResources();
        // density is the px-per-dp factor, so the 14 used below for the text size means 14 dp; at
        // density 2 that is 28 pixels.
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap =
                BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig =
                bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        // text size in pixels
        paint.setTextSize((int) (14 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);


        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // The text's left edge is set so the measured width sits in the middle. The baseline y is
        // half the bitmap height plus half the text height, which centers text that has no
        // descenders; for a 100 px bitmap and 20 px high text, y = 60.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Builds a square badge of size dp: a full circle in frontColor, a smaller circle in backColor
     * on top, and the text centered over both. The outer circle's edge is the ring left showing.
     */
    public static Bitmap drawTextToBitmap(Context gContext,
                                          int textColor, int backColor, int frontColor,
                                          int size,
                                          String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        // size is in dp; with size 40 and density 2 the bitmap is 80x80 pixels.
        int pixelSize = (int) (size * scale);
        Bitmap bitmap = Bitmap.createBitmap(pixelSize, pixelSize, android.graphics.Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Paint paintOuterCircle = new Paint();
        paintOuterCircle.setColor(frontColor);
        // Half the side length serves as both the center coordinate and the outer radius, so the
        // outer circle touches all four edges; 40 in the 80-pixel example.
        int pixelSize2 = pixelSize / 2;
        //set the radius to 1/2 of width/height
        canvas.drawCircle(pixelSize2, pixelSize2, pixelSize2, paintOuterCircle);

        Paint paintInnerCircle = new Paint();
        paintInnerCircle.setColor(backColor);

        //set the radius to 1/3 of width/height
        canvas.drawCircle(pixelSize2, pixelSize2, pixelSize / 3, paintInnerCircle);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        // The text size is fixed at 14 dp whatever size is, so a small badge can be narrower than
        // the text.
        paint.setTextSize((int) (14 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);


        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Maps negative numeric result codes returned by the server to user-facing error strings. The
     * value is -1 for any other code, so callers must check for it before resolving a string.
     */
    public static int getMessageResIdForSuccesscode(Context context, int successCode) {
        int messageResId = -1;
        switch (successCode) {
            case -10300100:
                messageResId = R.string.error_message_no_device_found_or_item_inactive;
                break;
            case -10205105:
                messageResId = R.string.error_message_check_results_not_ok;
                break;
            case -10205032:
                messageResId = R.string.error_message_end_time_before_start;
                break;
            case -10205033:
                messageResId = R.string.error_message_reservation_revoke_failed;
                break;
            case -10205012:
                messageResId = R.string.error_message_no_item_found;
                break;
            case -10205106:
                messageResId = R.string.error_message_missing_destination;
                break;
            case -10205014:
                messageResId = R.string.error_message_item_is_not_on_location_at_timespan;
                break;
            case -10205104:
                messageResId = R.string.error_message_change_insurance_when_began;
                break;
            case -10205054:
                messageResId = R.string.error_message_customer_has_no_insurance_paket;
                break;
            case -10205053:
                messageResId = R.string.error_message_callcenter_comment_missing;
                break;
            case -12002009:
                messageResId = R.string.error_message_ReservationPaymentGeneralUserFault;
                break;
            case -12002010:
                messageResId = R.string.error_message_ReservationPaymentGeneralTechnicalFault;
                break;
            case -12002011:
                messageResId = R.string.error_message_ReservationPaymentUserFaultAuthorizationDeclined;
                break;
            case -12002012:
                messageResId = R.string.error_message_ReservationPaymentUserFaultCardExpired;
                break;
            case -12002013:
                messageResId = R.string.error_message_ReservationPaymentUserFaultRestrictedCard;
                break;
            case -12002014:
                messageResId = R.string.error_message_ReservationPaymentUserFaultAmountNoLongerAvailable;
                break;
        }

        return messageResId;

    }

    /**
     * Reports true while the active network is connected or still connecting, so a network that is
     * only coming up already counts as online.
     */
    public static boolean isOnline(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; the null check turns that
        // into false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;

    }

    /**
     * Formats amount with the default locale's currency pattern but shows the given symbol instead
     * of the locale's own, for example the amount 12.5 with a euro sign.
     */
    public static String formatMoneyAmount(double amount, String currencySymbol) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
        // The new DecimalFormatSymbols also come from the default locale, so grouping and decimal
        // separators still follow the device; only the currency symbol is replaced.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setCurrencySymbol(currencySymbol);
        df.setDecimalFormatSymbols(dfs);
        df.setDecimalSeparatorAlwaysShown(false);
        return df.format(amount);
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi/160 is the dp-to-pixel factor, because 160 dpi is the baseline density; at
        // 480 dpi, 10 dp gives 30 pixels.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Does the reverse of convertDpToPixel with the same factor; at 480 dpi, 30 pixels give 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Builds the localized distance text between two locations in the configured unit system. If
     * either location is null, it returns the caller's distance string unchanged.
     */
    public static String formatDistance(AbstractWebserviceActivity context, String distance,
                                        Location mLastLocation, Location destination) {

        String infoTxt;
        if (mLastLocation != null && destination != null) {
            // distanceTo returns meters as a float; both unit branches start from this value.
            float destDist = mLastLocation.distanceTo(destination);

            // Distances above this cap, in km or miles depending on the configuration, are shown
            // as "over the cap" using the cap value instead of the real distance.
            int maxDisplayDistance = context.getRuntimeConfiguration().getGeneralConfiguration().getDistanceMaxValue();

            NumberFormat numberFormat = NumberFormat.getNumberInstance();

            if (context.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) {
                // Up to 100 m stays in whole meters; above that the value turns into kilometers
                // with one decimal, so 1500 m shows as 1.5 km and 80 m as 80 m.
                if (destDist > 100) {
                    destDist = destDist / 1000;
                    // The check runs after the conversion, so a cap of 50 applies to kilometers:
                    // 60 km prints the over-max text with 50, and 1.5 km prints normally.
                    if (destDist > maxDisplayDistance) {
                        numberFormat.setMaximumFractionDigits(0);
                        infoTxt = MessageFormat.format(
                                context.getString(R.string.format_distance_kilometer_over_max),
                                numberFormat.format(maxDisplayDistance));
                    } else {
                        numberFormat.setMaximumFractionDigits(1);
                        infoTxt = MessageFormat.format(
                                context.getString(R.string.format_distance_kilometer),
                                numberFormat.format(destDist));
                    }
                } else {
                    numberFormat.setMaximumFractionDigits(0);
                    infoTxt = MessageFormat.format(
                            context.getString(R.string.format_distance_meter),
                            numberFormat.format(destDist));

                }

            } else {
                // meters to feet
                destDist = destDist * 3.2808f;

                // In the imperial branch the threshold is 100 feet, about 30.5 m, not 100 m. For
                // 500 m: 1640.4 ft, times 1/5280 gives 0.3107 miles, shown as 0.3.
                if (destDist > 100) {
                    // feet to miles
                    destDist = destDist * 0.00018939f;
                    // The cap is compared against miles here, in the same way the metric branch
                    // compares it against kilometers.
                    if (destDist > maxDisplayDistance) {
                        numberFormat.setMaximumFractionDigits(0);
                        infoTxt = MessageFormat.format(
                                context.getString(R.string.format_distance_miles_over_max),
                                numberFormat.format(maxDisplayDistance));
                    } else {
                        numberFormat.setMaximumFractionDigits(1);
                        infoTxt = MessageFormat.format(
                                context.getString(R.string.format_distance_miles),
                                numberFormat.format(destDist));
                    }
                } else {
                    numberFormat.setMaximumFractionDigits(0);
                    infoTxt = MessageFormat.format(
                            context.getString(R.string.format_distance_feet),
                            numberFormat.format(destDist));

                }

            }
        } else {
            // Used when no device location or no destination is known, so the caller decides the
            // fallback text.
            infoTxt = distance;
        }
        return infoTxt;
    }

    /**
     * Formats an odometer value read as meters, using the same thresholds and unit strings as
     * formatDistance but without the display cap. It never returns null.
     */
    @NonNull
    public static String formatMileage(AbstractWebserviceActivity context, double odometer) {
        String infoTxt;
        NumberFormat numberFormat = NumberFormat.getNumberInstance();

        if (context.getRuntimeConfiguration().getGeneralConfiguration().getUseKM()) {
            // Metric: 12345 m becomes 12.3 km (one decimal), while 80 m stays "80" meters.
            if (odometer > 100) {
                numberFormat.setMaximumFractionDigits(1);
                infoTxt = MessageFormat.format(
                        context.getString(R.string.format_distance_kilometer),
                        numberFormat.format(odometer / 1000));
            } else {
                numberFormat.setMaximumFractionDigits(0);
                infoTxt = MessageFormat.format(
                        context.getString(R.string.format_distance_meter),
                        numberFormat.format(odometer));

            }

        } else {
            // meters to feet
            float odometerFt = (float) (odometer * 3.2808f);

            // Imperial: meters become feet, then over 100 ft they become miles with one decimal;
            // 1000 m is 3280.8 ft, which is 0.62 miles and shows as 0.6.
            if (odometerFt > 100) {
                numberFormat.setMaximumFractionDigits(1);
                infoTxt = MessageFormat.format(
                        context.getString(R.string.format_distance_miles),
                        numberFormat.format(odometerFt * 0.00018939f));
            } else {
                numberFormat.setMaximumFractionDigits(0);
                infoTxt = MessageFormat.format(
                        context.getString(R.string.format_distance_feet),
                        numberFormat.format(odometerFt));
            }
        }
        return infoTxt;
    }

    /**
     * Builds "start to end" text from the time_span_string pattern. The start always gets a date
     * label (today, tomorrow or a medium date) plus its time. The end gets a date only when it
     * falls on another day: 10:00 to 12:00 today fills the pattern with "Today 10:00" and "12:00".
     */
    public static String getStringForTimePeriod(Context context, Date start, Date end) {

        String fromTo = "";

        java.text.DateFormat localizedTimeFormat = DateFormat
                .getTimeFormat(context);

        String from = formatDateOnly(context, start);
        fromTo += from;
        fromTo += " " + localizedTimeFormat.format(start);

        String to = "";
        // Calendar days are compared in the default time zone, so a span that crosses midnight
        // shows the end date as well.
        if (!isSameDay(start, end)) {
            to += formatDateOnly(context, end);
            to += " ";
        }
        to += localizedTimeFormat.format(end);

        // The pattern's {0} receives the start text and {1} the end text.
        fromTo = MessageFormat.format(context.getString(R.string.time_span_string), fromTo, to);
        return fromTo;

    }

    /**
     * Two dates count as the same day when their year-month-day digits match in the default time
     * zone; the times of day do not matter, and no Calendar fields are compared.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // A new formatter is built on each call; SimpleDateFormat instances are not thread-safe,
        // so none is shared.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(date1).equals(fmt.format(date2));
    }


    /**
     * Returns true if the TextView is marqueed/ellipsized else false.
     *
     * @param tv The TextView to check
     * @return true or false
     */

    public static boolean isMarqueed(TextView tv) {
        boolean ellipsized = false;
        if (tv != null) {
            Layout l = tv.getLayout();
            if (l != null) {
                int lines = l.getLineCount();
                // Only the last line's ellipsis count is checked, because a TextView that is cut
                // off shows the ellipsis on its final line. A null view or a view with no layout
                // yet, before measuring, gives false.
                if (lines > 0 && l.getEllipsisCount(lines - 1) > 0) {
                    ellipsized = true;
                }
            }
        }
        return ellipsized;
    }

    /**
     * Builds an item summary such as "PLATE (fuel text, price text)". The licence plate comes
     * first, and the fuel level and estimate go in parentheses joined by commas.
     */
    public static String formatAddInfoForItem(AbstractWebserviceActivity context, Item reservedItem, String currencySymbol, Estimate estimate) {

        String addInfoString = "";

        ArrayList<String> addInfoList = new ArrayList<String>();

        // When the plate is null and details exist, the result starts with a space followed by the
        // parenthesized part.
        if (reservedItem.getLicencePlate() != null) {
            addInfoString += reservedItem.getLicencePlate();
        }

        // interpretFuelLevel returns null for missing, out-of-range or hidden zero levels, so that
        // part is left out.
        String fuelLevelString = Tools.interpretFuelLevel(context, reservedItem.getFuelLevel());
        if (fuelLevelString != null) {
            addInfoList.add(MessageFormat.format(context.getString(R.string.fuelled), fuelLevelString));
        }

        if (estimate != null) {
                addInfoList.add(MessageFormat.format(context.getString(R.string.price_from_x),
                        Tools.formatMoneyAmount(estimate.getTotal(), currencySymbol)));
        }

        // When neither fuel nor price is available, no empty "()" is added and only the plate, or
        // an empty string, is returned.
        if (!addInfoList.isEmpty()) {
            addInfoString += " (" + TextUtils.join(", ", addInfoList) + ")";
        }

        return addInfoString;

    }

    /**
     * Picks a location marker icon that shows how many items are available there, in a normal or
     * selected version.
     */
    public static BitmapDescriptor getDescriptorForLocation(boolean isSelected, int numberOfAvalableItems) {

        BitmapDescriptor bmd = null;

        switch (numberOfAvalableItems) {
            case 0:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base0_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base0);
                }
                break;
            case 1:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base1_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base1);
                }
                break;
            case 2:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base2_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base2);
                }
                break;
            case 3:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base3_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base3);
                }
                break;
            case 4:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base4_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base4);
                }
                break;
            case 5:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base5_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base5);
                }
                break;
            case 6:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base6_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base6);
                }
                break;
            case 7:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base7_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base7);
                }
                break;
            case 8:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base8_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base8);
                }
                break;
            case 9:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base9_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base9);
                }
                break;
            // Any count above 9, and also any negative count, falls here and uses the "9 or more"
            // icon.
            default:
                if (isSelected) {
                    bmd = BitmapDescriptorFactory
                            .fromResource(R.drawable.base9more_selected);
                } else {
                    bmd = BitmapDescriptorFactory.fromResource(R.drawable.base9more);
                }
                break;

        }

        return bmd;
    }

    public static BitmapDescriptor getDescriptorForItem(boolean isSelected) {
        BitmapDescriptor bmd = null;

        if (isSelected) {
            bmd = BitmapDescriptorFactory.fromResource(R.drawable.single_base_selected);
        } else {
            bmd = BitmapDescriptorFactory.fromResource(R.drawable.single_base);
        }

        return bmd;
    }

    /**
     * Keyless entry wins over the element type: such an element gets the key-manager marker even
     * if it is an item. Otherwise items get the single marker and everything else gets the count
     * marker.
     */
    public static BitmapDescriptor getDescriptorForMapElement(MapElement mapElement, boolean isSelected, boolean isKeylessEntry) {
        BitmapDescriptor bmd;

        if (isKeylessEntry) {
            bmd = getDescriptorForKeymanager(isSelected);
        } else if (mapElement.getType() == MapElementType.Item) {
            bmd = getDescriptorForItem(isSelected);
        } else {
            bmd = getDescriptorForLocation(isSelected, mapElement.getNumberOfAvailableItems());
        }

        return bmd;
    }

    private static BitmapDescriptor getDescriptorForKeymanager(boolean isSelected) {
        BitmapDescriptor bmd;

        if (isSelected) {
            bmd = BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker_selected);
        } else {
            bmd = BitmapDescriptorFactory.fromResource(R.drawable.keymanager_map_marker);
        }

        return bmd;
    }

    /**
     * A reservation counts as over only when its derived state is one of the two finished states,
     * so the check depends on the time rules in getRealUsageStateForReservation.
     */
    public static boolean isReservationOver(Reservation r) {
        boolean res = false;

        InternalUsageState realUsageStateForReservation = Tools.getRealUsageStateForReservation(r);
        if (realUsageStateForReservation == InternalUsageState.HasBeenUsedAndUsageIsEnded
                || realUsageStateForReservation == InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver) {
            res = true;
        }

        return res;
    }

    /**
     * Returns true, if one or more of the device location providers is active.
     *
     * @param context Context used for the query.
     * @return True, if device location is enabled, otherwise false.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean ret = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Starting at OFF means that if the setting cannot be read, the exception is logged
            // and the method reports location as disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            ret = locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // Before KitKat there is no location mode, so any non-empty list of allowed providers
            // counts as enabled.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            ret = !TextUtils.isEmpty(locationProviders);
        }

        return ret;
    }

    /**
     * Only the two in-use server states count as the item being open; the derived
     * InternalUsageState is not consulted.
     */
    public static boolean isItemOpened(Reservation r) {

        return r.getUsageState() == UsageStateType.CurrentlyInUse
                || r.getUsageState() == UsageStateType.CurrentlyInUseAndDelayed;

    }

    /**
     * Exactly the negation of isItemOpened, so every other usage state, including not yet started
     * and finished, counts as closed.
     */
    public static boolean isItemClosed(Reservation r) {

        return !Tools.isItemOpened(r);

    }

    /**
     * Resolves the short usage-state label, or an empty string for a state with no mapped message.
     */
    public static String getMessageForUsageState(Context context, InternalUsageState usageStateType) {

        int messageId = getMessageIdForUsageState(usageStateType);
        String message;
        if (messageId != -1) {
            message = context.getString(messageId);
        } else {
            message = "";
        }

        return message;

    }

    /**
     * Derives the state to display from the current time and the server's usage state. The order
     * of the checks matters: an expired unused reservation wins, then an opening time still ahead,
     * then the start window, and only after that the server state.
     */
    public static InternalUsageState getRealUsageStateForReservation(Reservation r) {
        InternalUsageState ret;

        DateTime now = DateTime.now();

        // untilUtc has already passed but the server still reports NotInUseYet, so the reservation
        // is shown as expired unused, whatever else is true.
        if (now.isAfter(r.getUntilUtc().getTime())
                && r.getUsageState() == UsageStateType.NotInUseYet) {
            ret = InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
        } else if (r.getBehaviour() != null && now.isBefore(r.getBehaviour().getUtcTimeWhenCarCanBeOpened())) {
            ret = InternalUsageState.Upcoming;
        } else if (r.getBehaviour() == null) {

            // Before the start: within 15 minutes of it the usage counts as
            // InternalUsageState.NotInUseYet, earlier as Upcoming
            DateTime usageStart = new DateTime(r.getFromUtc(), DateTimeZone.UTC);
            if (now.isBefore(usageStart)) {
                // With fromUtc at 10:00: at 9:50 now is after 9:45, so the state is NotInUseYet;
                // at 9:30 it is Upcoming; at 10:05 the start has passed and the server state is
                // used.
                if (now.isAfter(usageStart.minusMinutes(15))) {
                    ret = InternalUsageState.NotInUseYet;
                } else {
                    ret = InternalUsageState.Upcoming;
                }
            } else {
                ret = mapToInternalUsageState(r.getUsageState());
            }

        } else {
            ret = mapToInternalUsageState(r.getUsageState());
        }

        return ret;

    }

    /**
     * Converts server usage states one to one into the app's enum. Any server constant not listed
     * gives null, and a null argument throws a NullPointerException at the switch.
     */
    private static InternalUsageState mapToInternalUsageState(UsageStateType internalUsageState) {
        InternalUsageState ret = null;
        switch (internalUsageState) {
            case NotInUseYet:
                ret = InternalUsageState.NotInUseYet;
                break;
            case CurrentlyInUse:
                ret = InternalUsageState.CurrentlyInUse;
                break;
            case CurrentlyInUseAndDelayed:
                ret = InternalUsageState.CurrentlyInUseAndDelayed;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                ret = InternalUsageState.CurrentlyNotUsedButHasAlreadyBeenUsedBefore;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                ret = InternalUsageState.HasNeverBeenUsedAndUsageTimeIsOver;
                break;
            case HasBeenUsedAndUsageIsEnded:
                ret = InternalUsageState.HasBeenUsedAndUsageIsEnded;
                break;
        }
        return ret;
    }

    /**
     * Resolves the longer description for a usage state, or an empty string for a state with no
     * mapped message.
     */
    public static String getMessageForUsageStateDesc(Context context, InternalUsageState usageStateType) {

        int messageId = getMessageIdForUsageStateDesc(usageStateType);
        String message;
        if (messageId != -1) {
            message = context.getString(messageId);
        } else {
            message = "";
        }

        return message;
    }

    /**
     * Each usage state has a background color and a matching foreground color from
     * getFrontColorForUsageState; the pair is meant to be used together.
     */
    public static int getBackColorForUsageState(Context context, InternalUsageState usageStateType) {

        // Any state not listed leaves -1, which as an ARGB int is opaque white.
        int backColor = -1;

        switch (usageStateType) {
            case Upcoming:
                backColor = context.getResources().getColor(R.color.reservation_usage_state_upcoming_back);
                break;
            case NotInUseYet:
                backColor = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_back);
                break;
            case CurrentlyInUse:
                backColor = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_back);
                break;
            case CurrentlyInUseAndDelayed:
                backColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_back);
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                backColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_back);
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                backColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_back);
                break;
            case HasBeenUsedAndUsageIsEnded:
                backColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_back);
                break;
        }

        return backColor;
    }

    /**
     * Returns the foreground color for a state, with the same -1 default as the background lookup.
     */
    public static int getFrontColorForUsageState(Context context, InternalUsageState usageStateType) {

        int frontColor = -1;

        switch (usageStateType) {
            case Upcoming:
                frontColor = context.getResources().getColor(R.color.reservation_usage_state_upcoming_front);
                break;
            case NotInUseYet:
                frontColor = context.getResources().getColor(R.color.reservation_usage_state_not_in_use_yet_front);
                break;
            case CurrentlyInUse:
                frontColor = context.getResources().getColor(R.color.reservation_usage_state_currently_in_use_front);
                break;
            case CurrentlyInUseAndDelayed:
                frontColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_in_use_and_delayed_front);
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                frontColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_not_used_but_was_used_before_front);
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                frontColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_front);
                break;
            case HasBeenUsedAndUsageIsEnded:
                frontColor = context.getResources()
                        .getColor(R.color.reservation_usage_state_currently_has_been_used_and_usage_is_ended_front);
                break;
        }

        return frontColor;
    }

    /**
     * Maps a usage state to its short label resource, or -1, which getMessageForUsageState turns
     * into an empty string.
     */
    public static int getMessageIdForUsageState(InternalUsageState usageStateType) {

        int messageId = -1;
        switch (usageStateType) {
            case Upcoming:
                messageId = R.string.reservation_usage_state_upcoming;
                break;
            case NotInUseYet:
                messageId = R.string.reservation_usage_state_not_in_use_yet;
                break;
            case CurrentlyInUse:
                messageId = R.string.reservation_usage_state_currently_in_use;
                break;
            case CurrentlyInUseAndDelayed:
                messageId = R.string.reservation_usage_state_currently_in_use_and_delayed;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                messageId = R.string.reservation_usage_state_currently_not_used_but_was_used_before;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                messageId = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over;
                break;
            case HasBeenUsedAndUsageIsEnded:
                messageId = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended;
                break;

        }

        return messageId;

    }

    /**
     * Maps a usage state to its description resource, or -1, which getMessageForUsageStateDesc
     * turns into an empty string.
     */
    public static int getMessageIdForUsageStateDesc(InternalUsageState usageStateType) {

        int messageId = -1;
        switch (usageStateType) {
            case Upcoming:
                messageId = R.string.reservation_usage_state_upcoming_desc;
                break;
            case NotInUseYet:
                messageId = R.string.reservation_usage_state_not_in_use_yet_desc;
                break;
            case CurrentlyInUse:
                messageId = R.string.reservation_usage_state_currently_in_use_desc;
                break;
            case CurrentlyInUseAndDelayed:
                messageId = R.string.reservation_usage_state_currently_in_use_and_delayed_desc;
                break;
            case CurrentlyNotUsedButHasAlreadyBeenUsedBefore:
                messageId = R.string.reservation_usage_state_currently_not_used_but_was_used_before_desc;
                break;
            case HasNeverBeenUsedAndUsageTimeIsOver:
                messageId = R.string.reservation_usage_state_currently_has_never_been_used_and_usage_time_is_over_desc;
                break;
            case HasBeenUsedAndUsageIsEnded:
                messageId = R.string.reservation_usage_state_currently_has_been_used_and_usage_is_ended_desc;
                break;

        }

        return messageId;

    }


    /**
     * Only latitude and longitude are carried over; all other Location fields keep their defaults,
     * which is enough for distanceTo.
     */
    public static Location latLngToLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        return location;
    }

    public static LatLng locationToLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * The Date is wrapped in a Joda DateTime in the default time zone before the shared
     * formatting.
     */
    public static String formatDateOnly(Context context, Date date) {

        DateTime dt = new DateTime(date);

        return formatDateOnly(context, dt);
    }

    /**
     * Returns the localized "today" or "tomorrow" label when it applies, and otherwise the
     * device's medium date format.
     */
    public static String formatDateOnly(Context context, DateTime dt) {

        java.text.DateFormat localizedDateFormat = DateFormat
                .getMediumDateFormat(context);

        String stringDate;

        // Tomorrow is taken as now plus one day and compared by calendar day only, so any time on
        // the next day matches.
        DateTime tomorrow = DateTime.now().plusDays(1);

        // The today check runs first; the tomorrow and plain-date branches are reached only when
        // dt is not today.
        if (DateUtils.isToday(dt.getMillis())) {
            stringDate = context.getString(R.string.today);
        } else if (isSameDay(tomorrow.toDate(), dt.toDate())) {
            stringDate = context.getString(R.string.tomorrow);
        } else {
            stringDate = localizedDateFormat.format(dt.toDate());
        }

        return stringDate;
    }

    /**
     * Lists every time of day from 00:00 in steps of minutes_step, restarting at minute 0 each
     * hour. A step of 15 gives 96 points, 00:00 through 23:45; a step of 7 gives minutes 0, 7, ...
     * 56, which is 9 per hour and 216 in total.
     */
    @NonNull
    public static Timepoint[] createTimepointArray(int minutes_step) {
        ArrayList<Timepoint> timepointArrayList = new ArrayList<>();
        for (int hours = 0; hours < 24; hours++) {
            // The step must be positive for this inner loop to end.
            for (int minutes = 0; minutes < 60; minutes += minutes_step) {
                timepointArrayList.add(new Timepoint(hours, minutes));
            }
        }

        // Create Timepoint Array
        return timepointArrayList.toArray(new Timepoint[timepointArrayList.size()]);
    }

    /**
     * Reads an asset file into a UTF-8 string, or returns null when the asset cannot be opened or
     * read.
     */
    public static String loadAssetJSONString(Context context, String path) {

        String json = null;
        try {

            InputStream is = context.getAssets().open(path);

            // The buffer is sized from available() and filled with one read call, so the string
            // holds exactly what that single read returned.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            return null;
        }
        return json;

    }

    /**
     * Chooses the icon for an additional content entry by its type; URL entries and every other
     * type share the URL icon.
     */
    public static int getDrawableResForAdditionalContent(AdditionalContent additionalContent) {
        int ressourceId;
        switch (additionalContent.getType()) {
            case URL:
                ressourceId = R.drawable.ic_additional_content_url;
                break;
            case EMAIL:
                ressourceId = R.drawable.ic_additional_content_email;
                break;
            case PHONE:
                ressourceId = R.drawable.ic_additional_content_phone;
                break;
            default:
                ressourceId = R.drawable.ic_additional_content_url;
                break;
        }

        return ressourceId;
    }

    public static boolean isColorDark(int color) {
        // Darkness is one minus the weighted brightness (0.299 R + 0.587 G + 0.114 B) on a 0..1
        // scale. Pure red gives 1 - 76.2/255 = 0.70, which is dark; gray 128 gives 0.498, which is
        // not.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // The boundary counts as dark: a darkness of exactly 0.5 returns true.
        return !(darkness < 0.5);
    }

    public static String interpretFuelLevel(AbstractWebserviceActivity abstractWebserviceActivity, Integer fuelLevel) {
        // A level is shown only if it is within 0..100. A level of 0 is shown only when the
        // configuration allows zero levels; otherwise null tells the caller to leave the fuel part
        // out.
        if (fuelLevel != null && fuelLevel >= 0 && fuelLevel <= 100 &&
                (fuelLevel != 0 || abstractWebserviceActivity.getRuntimeConfiguration().getGeneralConfiguration().getShowZeroFuelLevel())) {
            return MessageFormat.format(abstractWebserviceActivity.getString(R.string.fuellevel_format), fuelLevel);
        } else {
            return null;
        }
    }

    /**
     * Applies a tint to whatever image a view shows: the whole image for image views, or each
     * compound drawable for buttons. Other view types and null are ignored.
     */
    public static void paintImageInView(View view, int color) {
        if (view != null) {
            // ImageButton is handled before ImageView because it is a subclass; here both branches
            // make the same call.
            if (view instanceof ImageButton) {
                ImageButton imgButton = (ImageButton) view;
                imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof ImageView) {
                ImageView imgView = (ImageView) view;
                imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else if (view instanceof Button) {
                Button button = (Button) view;
                Drawable[] drawables = button.getCompoundDrawables();
                // The array keeps the left, top, right, bottom order of getCompoundDrawables, and
                // slots with no drawable stay null.
                Drawable[] tintedDrawables = new Drawable[4];
                for (int i = 0; i < drawables.length; i++) {
                    Drawable drawable = drawables[i];
                    if (drawable != null) {
                        tintedDrawables[i] = getTintedDrawable(drawable, color);
                    }
                }
                // setCompoundDrawables does not set bounds, so this relies on the drawables
                // keeping the bounds they already had as compound drawables; tinting changes them
                // in place.
                button.setCompoundDrawables(tintedDrawables[0], tintedDrawables[1], tintedDrawables[2], tintedDrawables[3]);
            }
        }
    }

    /**
     * Resolves the drawable and color resource ids, then tints through the other overload.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int drawableResID, @ColorRes int colorResID) {
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(drawableResID);
        int color = resources.getColor(colorResID);
        return getTintedDrawable(drawable, color);
    }

    /**
     * The color filter is set on the passed drawable itself and that same object is returned; no
     * copy is made.
     */
    public static Drawable getTintedDrawable(Drawable source_drawable, int color) {
        source_drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return source_drawable;
    }

    /**
     * Sets the refresh spinner color and makes it stop at a distance equal to the theme's action
     * bar height from the top.
     */
    public static void initializeSwipeRefreshLayout(AbstractWebserviceActivity abstractWebserviceActivity, SwipeRefreshLayout swipeContainer) {
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.accent);

        TypedValue typed_value = new TypedValue();
        // resolveAttribute with resolveRefs true fills typed_value.resourceId with the dimension
        // that actionBarSize points to.
        abstractWebserviceActivity.getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
        // The offsets are the spinner's start and end positions in pixels, so it slides from the
        // top edge down to the action bar height.
        swipeContainer.setProgressViewOffset(false, 0,
                abstractWebserviceActivity.getResources()
                        .getDimensionPixelSize(typed_value.resourceId));
    }

    /**
     * Looks a string resource up by name at runtime. Any failure, including an unknown name, comes
     * out as Resources.NotFoundException.
     */
    public static String getStringForResName(AbstractWebserviceActivity abstractWebserviceActivity, String resName)
            throws Resources.NotFoundException {
        try {
            // getIdentifier returns 0 for an unknown name; getString(0) then throws, and the catch
            // below turns that into NotFoundException.
            return abstractWebserviceActivity.getString(abstractWebserviceActivity.getResources()
                    .getIdentifier(resName, "string", abstractWebserviceActivity.getPackageName()));
        } catch (Exception e) {
            throw new Resources.NotFoundException();
        }
    }

    /**
     * Picks the title in this order: the string resource named by the entry, then the entry's
     * plain title, then the resource name itself, and finally a fixed placeholder.
     */
    public static String getTitleForAdditionalContent(AbstractWebserviceActivity abstractWebserviceActivity, AdditionalContent additionalContent) {
        String result = additionalContent.getTitle();
        String resName = additionalContent.getTitleResourceName();
        // Once a resource name is set the fixed placeholder is never used, because if the lookup
        // fails the name itself stands in for a missing title.
        if (resName != null) {
            try {
                result = getStringForResName(abstractWebserviceActivity, resName);
            } catch (Resources.NotFoundException e) {
                if (result == null) {
                    result = resName;
                }
            }
        } else if (result == null) {
            // Reached only when the entry has neither a resource name nor a title.
            result = "Missing title";
        }
        return result;
    }

    /**
     * Returns the "layers.json" asset as a string, or null when it cannot be read.
     */
    public static String loadLayersJSON(AbstractWebserviceActivity abstractWebserviceActivity) {
        return loadAssetJSONString(abstractWebserviceActivity, "layers.json");
    }

    public static int adjustAlphaForColor(int color, float factor) {
        // Only alpha is scaled, with rounding; RGB stays the same. An opaque color with factor 0.5
        // gets alpha 255 × 0.5 = 127.5, which rounds to 128.
        int factoredAlpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(factoredAlpha, red, green, blue);
    }

}
