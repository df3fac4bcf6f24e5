package com.zendavio.cocosoftrestapi.tools;

import android.util.Pair;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.GPSPosition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

	/**
	 * Format of dates in query strings, in the device's time zone.
	 */
	private static final String QUERY_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Gives baseURL + name, followed by "?k=v&k=v" for the pairs whose value is not null. Values
	 * are URL-encoded as UTF-8.
	 */
	public static String createURL(String baseURL, String name, Pair<String, String>... params) {
		StringBuilder url = new StringBuilder(baseURL).append(name);
		char separator = '?';
		for (Pair<String, String> param : params) {
			if (param.second != null) {
				try {
					url.append(separator).append(param.first).append('=').append(URLEncoder.encode(param.second, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				separator = '&';
			}
		}
		return url.toString();
	}

	/**
	 * A Date is written as yyyy-MM-dd'T'HH:mm:ss in the device's time zone, a Locale as
	 * Locale.toString() (e.g. "de_DE"), everything else with String.valueOf. A null value stays null,
	 * so createURL leaves the pair out.
	 */
	public static Pair<String, String> newParam(String name, Object value) {
		String text;
		if (value == null) {
			text = null;
		}
		else if (value instanceof Date) {
			text = new SimpleDateFormat(QUERY_DATE_FORMAT, Locale.US).format((Date) value);
		}
		else {
			text = String.valueOf(value);
		}
		return new Pair<String, String>(name, text);
	}

	public static String getNameOfMethod(int method) {
		switch (method) {
			case Request.Method.GET:
				return "GET";
			case Request.Method.POST:
				return "POST";
			case Request.Method.PUT:
				return "PUT";
			case Request.Method.DELETE:
				return "DELETE";
			case Request.Method.PATCH:
				return "PATCH";
			default:
				return String.valueOf(method);
		}
	}

	/**
	 * A position is legal when it is present, within the coordinate ranges and not 0,0, which
	 * stands for an unknown position.
	 */
	public static boolean isGPSPositionLegal(GPSPosition position) {
		return position != null
				&& GPSPosition.isValidLatLng(position.getLatitude(), position.getLongitude())
				&& !(position.getLatitude() == 0 && position.getLongitude() == 0);
	}

	public static Calendar dateToCalendar(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Compares dotted version numbers part by part as numbers, so "2.24.131" is older than
	 * "2.24.1719"; a missing part counts as 0. Negative, zero or positive as version is older than,
	 * equal to or newer than otherVersion.
	 */
	public static int versionCompare(String version, String otherVersion) {
		String[] parts = version.split("\\.");
		String[] otherParts = otherVersion.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
			if (part != otherPart) {
				return part < otherPart ? -1 : 1;
			}
		}
		return 0;
	}

	/**
	 * The item is shown when the reservation has one and it is booked directly, or, for a class
	 * booking, once the item can no longer be exchanged.
	 */
	public static boolean showItemForReservation(Reservation reservation) {
		return reservation.getItem() != null
				&& (!Boolean.TRUE.equals(reservation.getClassBooked())
						|| Boolean.TRUE.equals(reservation.getImmovableTimestampReached()));
	}

	/**
	 * Turns BBCode into HTML: [b], [i], [u], [s], [url]link[/url], [url=link]text[/url] and line
	 * breaks.
	 */
	public static String bbcode(String text) {
		return text
				.replaceAll("(?is)\\[(/?)(b|i|u|s)\\]", "<$1$2>")
				.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>")
				.replaceAll("(?is)\\[url=([^\\]]*)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>")
				.replaceAll("\r?\n", "<br>");
	}
}
