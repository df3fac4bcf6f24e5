/*
 * A Volley request that downloads the runtime configuration. getHeaders adds the api key to each
 * attempt. parseNetworkResponse decodes the body with the response charset and maps the JSON onto
 * RuntimeConfiguration through the shared Gson from CacheAdapter. Decoding failures become a
 * ParseError for the error listener, and a successful result keeps the response's cache headers.
 */
package com.zendavio.basebookingapp.configurations;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * GETs the runtime configuration at the given url, sending the api key in the ApiKey header.
 * Callers override deliverResponse.
 */
public abstract class GetRuntimeConfigurationRequest extends Request<RuntimeConfiguration> {

    private String apiKey;

    public GetRuntimeConfigurationRequest(String apiKey, String url, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.apiKey = apiKey;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call, holding only the ApiKey entry.
        Map<String, String> headers = new HashMap<>();
        headers.put("ApiKey", apiKey);
        return headers;
    }

    @Override
    protected Response<RuntimeConfiguration> parseNetworkResponse(NetworkResponse response) {
        try {
            // parseCharset falls back to Volley's default charset when the Content-Type header
            // names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            RuntimeConfiguration configuration = CacheAdapter.getGson().fromJson(json, RuntimeConfiguration.class);
            // Gson returns null for an empty body, and that null is delivered as a success.
            return Response.success(configuration, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds map to ParseError, so the error listener sees one error type for
            // a bad body.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
