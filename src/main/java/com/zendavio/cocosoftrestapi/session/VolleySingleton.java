package com.zendavio.cocosoftrestapi.session;

import android.content.Context;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.tools.Tools;

/**
 * Holds the one request queue of the app and loads images with Picasso. The queue is created from
 * the application context of the first caller that queues a request.
 */
public class VolleySingleton {

	private static VolleySingleton instance;

	private RequestQueue requestQueue;

	private VolleySingleton() {
	}

	public static synchronized VolleySingleton getInstance() {
		if (instance == null) {
			instance = new VolleySingleton();
		}
		return instance;
	}

	/**
	 * The request is tagged with the context, so cancelRequests(context) cancels it.
	 */
	public synchronized void addRequestToQueue(Request<?> request, Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		request.setTag(context);
		requestQueue.add(request);
	}

	public synchronized void cancelRequests(Context context) {
		if (requestQueue != null) {
			requestQueue.cancelAll(context);
		}
	}

	public void loadImage(String url, ImageView imageView, int placeholderResId, int errorResId) {
		Picasso.with(imageView.getContext()).load(url).placeholder(placeholderResId).error(errorResId).into(imageView);
	}

	/**
	 * Items get the item resources, all other map elements the location resources.
	 */
	public void loadImage(String baseUrl, MapElement mapElement, ImageView imageView, int locationPlaceholderResId, int locationErrorResId,
			int itemPlaceholderResId, int itemErrorResId, int width, int height) {
		if (mapElement.getType() == MapElementType.Item) {
			loadImage(createImageUrl(baseUrl, mapElement, width, height), imageView, itemPlaceholderResId, itemErrorResId);
		}
		else {
			loadImage(createImageUrl(baseUrl, mapElement, width, height), imageView, locationPlaceholderResId, locationErrorResId);
		}
	}

	public static String createImageUrl(String baseUrl, MapElement mapElement, int width, int height) {
		EntityType entityType = mapElement.getType() == MapElementType.Item ? EntityType.Item : EntityType.Location;
		return createImageUrl(baseUrl, mapElement.getId(), entityType, width, height);
	}

	/**
	 * For example "http://host/api/Images/Item/7?width=700&height=700".
	 */
	@SuppressWarnings("unchecked")
	public static String createImageUrl(String baseUrl, int entityId, EntityType entityType, int width, int height) {
		return Tools.createURL(baseUrl, "Images/" + entityType + "/" + entityId,
				Tools.newParam("width", width), Tools.newParam("height", height));
	}
}
