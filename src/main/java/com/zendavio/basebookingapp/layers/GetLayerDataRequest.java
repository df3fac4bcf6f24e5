/*
 * Fetches a layer's data with Volley and turns the JSON body into LayerData on Volley's worker
 * thread, after which the subclass's deliverResponse receives the result.
 */
package com.zendavio.basebookingapp.layers;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * GETs the data of a layer from its data URL. The result belongs to the requested layer, whatever
 * layer the answer names. Callers override deliverResponse.
 */
public abstract class GetLayerDataRequest extends Request<LayerData> {

    private Layer layer;

    public GetLayerDataRequest(Layer layer) {
        super(Method.GET, layer.getDataUrl(), null);
        this.layer = layer;
    }

    @Override
    protected Response<LayerData> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in the Content-Type header, and Volley's parser falls
            // back to ISO-8859-1 when the header names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            LayerData layerData = new Gson().fromJson(json, LayerData.class);
            // Set after parsing, so LayerData equality and hashing group this result under the
            // layer that was asked for.
            layerData.layer = layer;
            return Response.success(layerData, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds become a ParseError, which Volley delivers as an error instead of
            // a response.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }
}
