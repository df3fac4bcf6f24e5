/*
 * Base for every request in this package: it builds the URL from the RequestParameter base URL,
 * endpoint name and query pairs, then lets Volley run it. init() sets up a Gson with date adapters
 * and a retry policy that stops on 401. Responses are parsed with that Gson into either a Class or
 * a generic Type. A 201 is read as the new resource id from the Location header. Outgoing bodies
 * are JSON from setBodyObject, and errors are wrapped in a RequestError that is passed to
 * deliverRequestError.
 */
package com.zendavio.cocosoftrestapi.requests;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zendavio.cocosoftrestapi.entities.CocosoftErrorResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.UTCDate;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.Tools;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.UTCDateTypeAdapter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class GsonRequest<T> extends Request<T> {

	private static final String PROTOCOL_CHARSET = "utf-8";
	public static final int SUCCESS_CODE_NO_ANSWER = 100;
    public static final int SUCCESSCODE_LOGIN_FAILED = 101;
	/**
	 * Gives the base URL, timeout, retry count, debug flag and login used by this request.
	 */
	private RequestParameter requestParameter;

	/**
	 * When set, it is serialized by getBody; it stays null for requests sent without a body.
	 */
	private Object bodyObject;

	public GsonRequest(RequestParameter requestParameter, int method, String name, Class<T> cls, Pair<String, String>... params) {
		// No Volley error listener is passed; errors reach subclasses through the overridden
		// deliverError instead.
		super(method, Tools.createURL(requestParameter.getBaseURL(), name, params), null);
		this.requestParameter = requestParameter;
		this.cls = cls;
		init();
	}

	/**
	 * Used for generic results such as ListResponse<X>; cls stays null, which tells
	 * parseNetworkResponse to use type.
	 */
	public GsonRequest(RequestParameter requestParameter, int method, String name, Type type, Pair<String, String>... params) {
		super(method, Tools.createURL(requestParameter.getBaseURL(), name, params), null);
		this.requestParameter = requestParameter;
		this.type = type;
		init();
	}

	public static Pair<String, String> newParam(String name, Object value) {
		return Tools.newParam(name, value);
	}

	public RequestParameter getRequestParameter() {
		return requestParameter;
	}

	private Gson mGson;
	/**
	 * Set only by the Class constructor; when it is non-null, parsing uses it in place of type.
	 */
	private Class<T> cls;
	private Type type;

	private void init() {
		mGson = new GsonBuilder()
		.registerTypeAdapter(Date.class, new DateTypeAdapter())
		.registerTypeAdapter(UTCDate.class, new UTCDateTypeAdapter())
		.registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter())
		  .create();

		// With Volley's DefaultRetryPolicy, each retry grows the timeout by 1.1 times itself; for
		// example 10000 ms becomes 21000 ms on the second attempt.
		DefaultRetryPolicy mDefaultRetryPolicy = new DefaultRetryPolicy(
		requestParameter.getTimeout(),
		requestParameter.getRetries(),
		1.1F) {
			
			@Override
			public void retry(VolleyError error) throws VolleyError {
				// An unauthorized answer is not retried.
				if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
					// Throwing ends retrying at once, so a failed login is reported after one
					// attempt.
					throw new VolleyError(error.networkResponse);
				}
				else {
					super.retry(error);
				}
			}
			
		};
		setRetryPolicy(mDefaultRetryPolicy);
		
	}
	
	public Gson getGson() {
		return mGson;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;

		try {
			// Bodies over 10000 bytes are kept out of the Volley cache.
			if (response.data.length > 10000) {
				setShouldCache(false);
			}

			if (requestParameter.isDebug()) {
				Log.d("GsonRequest", Tools.getNameOfMethod(getMethod()) + " " + getUrl() + " responds " + response.statusCode);
			}

			// A 201 yields the text after the last slash of Location; for example,
			// ".../Reservations/42" gives "42". The unchecked cast holds only for T = String, as
			// in the POST subclasses.
			if (response.statusCode == 201) {
				// New id is the last segment of the Location header.
				String location = response.headers.get("Location");
				if (location == null) {
					// A 201 without Location succeeds with a null result and no cache entry.
					result = Response.success(null, null);
				}
				else {
					String[] pathSegments = location.split("/");
					result = Response.success((T) pathSegments[pathSegments.length - 1], null);
				}
			}
			else {
				// The charset comes from the Content-Type header through HttpHeaderParser.
				String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

				T parsedGSON;

				if (cls != null){
					parsedGSON = mGson.fromJson(json, cls);
				} else {
					parsedGSON = mGson.fromJson(json, type);
				}
				// Cache headers are honoured only for parsed bodies, not for the 201 path.
				Cache.Entry e = HttpHeaderParser.parseCacheHeaders(response);
				result = Response.success(parsedGSON, e);
			}
		} catch (UnsupportedEncodingException e) {
			// A bad charset or bad JSON becomes a ParseError, which Volley then passes to
			// deliverError.
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> params = new HashMap<String, String>();
		// Parameters come from RequestParameters.
		Login login = requestParameter.getLogin();
		if (login != null) {
			// With a login present, the credentials are sent as HTTP Basic auth, with
			// "user:password" base64-encoded on one line (NO_WRAP).
			String creds = String.format("%s:%s", login.getUsername(), login.getPassword());
			String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);

			params.put("Authorization", auth);
		}
		Locale l = Locale.getDefault();
		// Taken from the device default locale each time, for example "de-DE".
		params.put("Accept-Language", l.getLanguage() + "-" + l.getCountry());
		return params;
	}
	
	public void setBodyObject(Object bodyObject) {
		this.bodyObject = bodyObject;
	}

	@Override
	public byte[] getBody() throws com.android.volley.AuthFailureError {
		byte[] reqBody = null;
		if (bodyObject != null) {
			// The same Gson is used, so dates in bodies follow the registered adapters too.
			final String requestBody = mGson.toJson(bodyObject);
			Log.d("GsonRequest", "Content: " + requestBody);

			try {
				reqBody = requestBody.getBytes(PROTOCOL_CHARSET);
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, the body stays null and the request is sent empty.
				e.printStackTrace();
			}
		}
		else {
			// Without a body object, Volley's own getBody is used.
			reqBody = super.getBody();
		}

		return reqBody;
	};
	
	@Override
	public String getBodyContentType() {
		return "application/json";
	};
	
	@Override
	public void deliverError(VolleyError error) {
		RequestError requestError = new RequestError();
		requestError.setVolleyError(error);
		try {
			// If there is no network response or the body is not valid JSON, the exception is
			// caught here, and the RequestError still goes out carrying only the VolleyError.
			String strBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
			CocosoftErrorResponse cocosoftErrorResponse = mGson.fromJson(strBody, CocosoftErrorResponse.class);
			requestError.setCocosoftErrorResponse(cocosoftErrorResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		deliverRequestError(requestError);
	};
	
	/**
	 * Receives every failure for this request, with the server's error body when it could be
	 * parsed.
	 */
	public abstract void deliverRequestError(RequestError requestError);
	
}
