package com.zendavio.basebookingapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.OfferAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.basebookingapp.tools.BookResult;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;

/**
 * This class shows information of a location and a preselected reservation offer list of this location.
 */
public class LocationActivity extends AbstractMakeReservationActivity implements OnMapReadyCallback {

	/**
	 * Search results to show.
	 */
	public static final String EXTRA_OFFERS = "offers";
	
	/**
	 * Additional data for easy caching.
	 */
	public static final String EXTRA_BOOK_DATA_WRAPPER = "bookDataWrapper";

	/**
	 * Additional data for easy caching.
	 */
	public static final String EXTRA_ESTIMATE_RESULT = "estimateResult";
	
	private static final int NAVIGATE_ID = 0x01;
	
	private ArrayList<ReservationOffer> offers;
	private BookDataWrapper bookDataWrapper;
	private EstimateResult estimateResult;
	private Location location;
	private OfferAdapter offerAdapter;
	private MapView mapView;
	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location);
		setTitle(getString(R.string.location_title));

		// get search results
		bookDataWrapper = getIntent().getParcelableExtra(EXTRA_BOOK_DATA_WRAPPER);
		// The offers extra must be non-null and non-empty, because the next lines read the first
		// offer and would throw otherwise.
		offers = (ArrayList<ReservationOffer>) getIntent().getSerializableExtra(EXTRA_OFFERS);
		// assume, that all offers in this list have the same location and city (they should)
		location = offers.get(0).getLocation();
		// The first offer's location stands for all offers and also gets that offer's city id.
		location.setCityId(offers.get(0).getCity().getId());
		
		// log location id for easy debugging
		enrichCrashlytics("lastUsedLocationIdForBooking", location.getId());
		
		// fill activity with content
		TextView tv_title = (TextView) findViewById(R.id.location_textView_title);
		tv_title.setText(location.getName());

		ImageView iv = (ImageView) findViewById(R.id.location_icon_imageView);
		ImageLoaderTools.loadImageForLocation(this, location, iv);
		
		// initial map
		mapView = (MapView)findViewById(R.id.location_mapView_map);
		// MapView needs the activity lifecycle forwarded by hand; onResume, onPause, onLowMemory
		// and onDestroy below do the same.
		mapView.onCreate(savedInstanceState);
		// The map arrives later in onMapReady, so the map field stays null until then.
		mapView.getMapAsync(this);
		mapView.setClickable(false);
		
		
		ListView listViewOffers = (ListView) findViewById(R.id.location_listView_offers);
		estimateResult = (EstimateResult) getIntent().getSerializableExtra(EXTRA_ESTIMATE_RESULT);
		offerAdapter = new OfferAdapter(this, offers, estimateResult);
		listViewOffers.setAdapter(offerAdapter);
		
		listViewOffers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				setLastUIAction("onOfferItemClicked");
				// getItem may return null; showBookForOffer then does nothing.
				showBookForOffer(offerAdapter.getItem(i));
			}
		});
		
		// additional info
		initAddInfo();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// navigate menu entry
		if(getPosition() != null) {
			Drawable icon = Tools.getTintedDrawable(this, R.drawable.ic_action_directions, R.color.actionbar_text);
			// The entry is only added when a position is known.
			menu.add(0, NAVIGATE_ID, 0, R.string.reservation_detail_navigate)
					.setIcon(icon)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == NAVIGATE_ID) {
			LatLng position = getPosition();
			if(position != null) {
				// Directions always use walking mode.
				startDirectionsViaIntent(position, DirectionsMode.walking);
			}
		} else
		{
			ret =  super.onOptionsItemSelected(item);
		}
		return ret;
	}
	

	/**
	 * Takes the given offer {@code item} and opens the book activity for this selected offer.
	 * 
	 * @param item
	 * 		The selected offer, for them a booking should be made.
	 */
	private void showBookForOffer(ReservationOffer item) {
		if (item != null) {
			Intent intent = new Intent(this, BookActivity.class);
			intent.putExtra("reservationOffer", item);
			intent.putExtra("estimateResult", getEstimateResult());
			// save wrapper for easy caching
			intent.putExtra(EXTRA_BOOK_DATA_WRAPPER, bookDataWrapper);
			// This request code is matched in onActivityResult to tell booking results apart.
			startActivityForResult(intent, REQUEST_OPEN_OFFER);
			useNextTransition();
		}
	}

	private BroadcastReceiver _broadcastReceiver;

	@Override
	public void onStart() {
		super.onStart();
		// reload the offers on every time tick (once a minute)
		_broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (intent.getAction().compareTo(Intent.ACTION_TIME_TICK) == 0) {
					reloadOffers();
				}
			}
		};
		// ACTION_TIME_TICK is only delivered to receivers registered at runtime, so offers refresh
		// once a minute only while the activity is started.
		registerReceiver(_broadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public void onStop() {
		super.onStop();
		// unregister from time tick actions
		if (_broadcastReceiver != null) {
			// This undoes the registration from onStart.
			unregisterReceiver(_broadcastReceiver);
		}
	}
	
	/**
	 * Initial the additional information or hides this view, if the location does not have a remark.
	 */
	private void initAddInfo() {
		// set additional infos
		if (!location.hasRemark()) {
			// The whole info block is hidden when there is no remark.
			findViewById(R.id.location_layout_add_info).setVisibility(View.GONE);
		} else {
			TextView tv_addInfo = (TextView) findViewById(R.id.location_textView_add_info);
			tv_addInfo.setText(location.getRemark());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5555 means the booking finished; this activity's own intent, with bookResult added, goes
		// to the caller under the same code.
		if (requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_RESERVATION_CREATED) {
			// Book has been finished successfully, pass result to the parent activities and finish
			Intent intent = getIntent();
			BookResult bookResult = (BookResult) data.getSerializableExtra("bookResult");
			intent.putExtra("bookResult", bookResult);
			setResult(BookActivity.RESULT_RESERVATION_CREATED, intent);
			finish();
		} else if (requestCode == REQUEST_OPEN_OFFER && resultCode == BookActivity.RESULT_CODE_ITEM_NOT_AVAILABLE_ANYMORE) {
			// User selected an offer, which is not available anymore. Give feedback to the user and reload current offers within this location.
			showInfo(R.string.info_item_not_available_anymore);
			// 1211 means the chosen offer was no longer available.
			reloadOffers();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Reloades the current offers within this location.
	 */
	private void reloadOffers() {
		// Same time range, booking type and driver as the first search; the new offers come back
		// through openOffers.
		makeReservation(location, bookDataWrapper.getStart(), bookDataWrapper.getEnd(), bookDataWrapper.getDefaultBookingTypeId(),
				bookDataWrapper.getDriverId());
	}

	@Override
	public void openOffers(ArrayList<ReservationOffer> offersToOpen) {
		// show the reloaded offers of this location
		offers = offersToOpen;
		hideProgressDialog();
		offerAdapter.setOffers(offers);
	}

	@Override
	protected boolean useHomeAsBack() {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	protected void onBaseInitialized() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		useBackTransition();
	}
	
	@Override
	public void onGeoFencesReady() {
		super.onGeoFencesReady();
		// The geofence is painted only once it has been loaded.
		paintGeoFence(location.getId(), map, getPosition());
	}

	private LatLng getPosition() {
		// If location is not set yet, it is read from the intent's first offer, without the city
		// id.
		if(location == null) {
			offers = (ArrayList<ReservationOffer>)getIntent().getSerializableExtra(EXTRA_OFFERS);
			location = offers.get(0).getLocation();
		}
		// Null when the location has no position; then the navigate entry and the marker are left
		// out.
		return location.getPosition() != null ? location.getPosition().toLatLng() : null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		googleMap.setMyLocationEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		// With gestures off and the view not clickable, the map is a fixed preview.
		googleMap.getUiSettings().setAllGesturesEnabled(false);

		LatLng position = getPosition();
		if(position != null) {
			// The marker icon is built from the number of offers.
			googleMap.addMarker(new MarkerOptions().position(position).icon(Tools.getDescriptorForLocation(true, offers.size())));
			// Example: zoom 14 centres the camera on the location.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14.0F));
		}
		mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener is removed on its first call, so the geofence loads at most once
				// per map; before Jelly Bean only the older method name exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					//noinspection deprecation
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				if(location.hasGeoFence()) {
					loadGeoFence(location.getId());
				}
			}
		});
	}

	@Override
	protected EstimateResult getEstimateResult() {
		return estimateResult;
	}

	@Override
	protected void onUpdateLocation(android.location.Location location) {
	}

	@Override
	public void loadImage(ImageView imageView) {
		ImageLoaderTools.loadImageForLocation(this, location, imageView);
	}

	@Override
	public StyleType getStyleType() {
		return StyleType.normal;
	}
}
