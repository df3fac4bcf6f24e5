/*
 * Shows bookable map elements and optional overlay layers as clustered markers on a Google map,
 * with a bottom info window for whichever single marker is selected. The host calls initialize
 * with the inflated layout, then the MapView lifecycle forwarding leads to onMapReady, which
 * restores the camera, applies the map layout settings, loads the layers and sets up the map
 * element clusterer before calling the onMapInitReady hook. Subclasses then supply elements
 * through showMapElementsOnMap. Layer data comes from the cache or a network request and is shown
 * per layer through its own ClusterManager, and camera changes rebuild those managers for the
 * visible region. A field holding the selected item ties together the marker icons, the info
 * windows, the slide animations, the map padding and a 60-second auto-reload timer.
 */
package com.zendavio.basebookingapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mrengineer13.snackbar.SnackBar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractLocationListenerActivity;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.MapLayoutSettingActivity;
import com.zendavio.basebookingapp.layers.GetLayerDataRequest;
import com.zendavio.basebookingapp.layers.Layer;
import com.zendavio.basebookingapp.layers.LayerData;
import com.zendavio.basebookingapp.layers.LayerElement;
import com.zendavio.basebookingapp.layers.LayerElementRenderer;
import com.zendavio.basebookingapp.tools.CacheAdapter;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.LatLngZoom;
import com.zendavio.basebookingapp.tools.MapElementRenderer;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.CustomerState;
import com.zendavio.cocosoftrestapi.enums.DeviceType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base fragment for map screens; it is its own listener for map clicks, camera changes, marker
 * clicks, map element cluster clicks and the four toolbar buttons, and leaves reload, menu,
 * selection hooks and FAB behaviour to subclasses.
 */
public abstract class AbstractMapFragment extends AbstractWebserviceFragment
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMarkerClickListener,
        ClusterManager.OnClusterItemClickListener<MapElement>, ClusterManager.OnClusterClickListener<MapElement>,
        View.OnClickListener {

    /**
     * Request codes passed to startActivityForResult and checked in onActivityResult to tell the
     * layout settings result from the places search result.
     */
    public static final int REQUEST_MAP_LAYOUT_SETTINGS = 2345;
    public static final int REQUEST_PLACES_SEARCH = 3456;
    /**
     * Milliseconds for the camera animations in moveAndZoomToLatLng and onClusterClicked.
     */
    public static final int ZOOM_ANIMATION_DURATION = 300;

    /**
     * Lowest zoom used when moving to a selected item; moveAndZoomToLatLng never zooms out below
     * the current level.
     */
    private static float MAP_ELEMENT_ZOOM = 14f;
    private static final float DEFAULT_PLACES_ZOOM = 15f;
    /**
     * Auto-reload interval in milliseconds for java.util.Timer, so the first reload fires 60
     * seconds after onResume and then every 60 seconds.
     */
    public static final int RELOAD_PERIOD = 60000;

    /**
     * Created anew in each onResume and cancelled in onPause, so the reload only runs while the
     * fragment is resumed.
     */
    private Timer timer;
    private TimerTask timerTask;

    private MapView mapView;
    private GoogleMap googleMap;
    private View view;
    /**
     * Cluster manager for map elements; setupMapElementClusterer replaces it with a fresh instance
     * and renderer every time the elements are redrawn.
     */
    private ClusterManager<MapElement> mClusterManager;
    private MapElementRenderer mapElementRenderer;
    /**
     * Bottom info window for a MapElement; the layer element window is mapLayerInfoWindowLayout,
     * and at most one of the two is expected to be shown.
     */
    private View infoWindowMapElement;

    private View controlsLayout;
    private View mapLayerInfoWindowLayout;

    /**
     * Polygon currently drawn by showGeoFenceForLocation, removed before the next one is added.
     */
    private Polygon activeGeoFence;

    /**
     * Every LayerData delivered so far, in arrival order; null until the first layer loads.
     */
    private ArrayList<LayerData> layerDataList;
    /**
     * Both arrays are keyed by layer id and filled together in showLayerOnMap, so a layer's
     * renderer can be found from a LayerElement's layer id.
     */
    private SparseArray<ClusterManager<LayerElement>> layerClusterManagerMap;
    private SparseArray<LayerElementRenderer> layerElementRendererMap;

    /**
     * Either a MapElement or a LayerElement, or null when nothing is selected; the reload timer,
     * back handling, distance updates and FAB clicks all branch on it.
     */
    private ClusterItem selectedClusterItem;

    private CameraPosition lastCameraPosition;

    /**
     * Updated on every camera change; stays 0 until the first one.
     */
    private float maxZoomLevel;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mapView is only set by initialize, so initialize must run before this point or the map
        // is never created and onMapReady never fires.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(this);
        }
    }

    /**
     * Wires up the layout: looks up the MapView, creates the empty layer arrays, tints the icons
     * and attaches click listeners.
     */
    public void initialize(View view) {
        this.view = view;
        mapView = (MapView) view.findViewById(R.id.map_mapView);
        // These arrays must exist before onMapReady, because layoutMap calls loadLayers, which
        // clears and iterates them.
        layerClusterManagerMap = new SparseArray<>();
        layerElementRendererMap = new SparseArray<>();

        View fab = view.findViewById(R.id.map_info_window_fab);
        View fabMapLayerElement = view.findViewById(R.id.map_layer_info_window_fab);

        paintIconInFAB(fab);
        paintIconInFAB(fabMapLayerElement);

        paintIconInView(view.findViewById(R.id.map_info_window_imageView_distance));
        paintIconInView(view.findViewById(R.id.map_info_window_imageView_fuel_level));

        paintIconInView(view.findViewById(R.id.map_layer_info_window_imageView_desc));
        paintIconInView(view.findViewById(R.id.map_layer_info_window_imageView_distance));

        View layers_view = view.findViewById(R.id.map_imageView_layers);
        View reload_view = view.findViewById(R.id.map_imageView_reload);
        View mylocation_view = view.findViewById(R.id.map_imageView_myLocation);
        View menu_view = view.findViewById(R.id.map_imageView_menu);

        infoWindowMapElement = view.findViewById(R.id.map_info_window);
        controlsLayout = view.findViewById(R.id.map_controls_layout);
        mapLayerInfoWindowLayout = view.findViewById(R.id.map_layer_info_window);

        layers_view.setOnClickListener(this);
        reload_view.setOnClickListener(this);
        mylocation_view.setOnClickListener(this);
        menu_view.setOnClickListener(this);

        paintIconInView(layers_view);
        paintIconInView(menu_view);
        paintIconInView(mylocation_view);
        paintIconInView(reload_view);

        // The FAB and the info window image both trigger the same action for the selected item.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        view.findViewById(R.id.map_info_window_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFabClicked();
            }
        });

        // The layer window's FAB goes through onMapLayerElementFabClicked, which ends in the same
        // onFabClicked branch on the selected item's type.
        fabMapLayerElement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMapLayerElementFabClicked();
            }
        });
    }

    private void onMapLayerElementFabClicked() {
        onFabClicked();
    }

    /**
     * Returns null here, which makes isKeymanager false; subclasses with a reservation override
     * it.
     */
    public Reservation getReservation() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // A fresh Timer and task each resume, because the one cancelled in onPause cannot be
        // reused; an IllegalStateException from scheduling is only logged.
        try {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on a background thread, so the reload is posted to the UI
                    // thread, where the map and views may be touched.
                    getParent().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reloading deselects the current item, so the periodic reload is
                            // skipped while the user has a marker open.
                            if (getSelectedClusterItem() == null) {
                                onReloadClicked(null);
                            }
                        }
                    });
                }
            };
            timer.schedule(timerTask, RELOAD_PERIOD, RELOAD_PERIOD);
        } catch (IllegalStateException e) {
            log("resume error");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Stops the periodic reload; onResume creates a new timer.
        if (timer != null) {
            timer.cancel();
        }
    }

    abstract protected void onMarkerSelected();
    abstract protected void onDeselectMarker();

    /**
     * Acts on the selected item by type: a MapElement goes to the subclass hook, a LayerElement
     * opens walking directions to its position; with nothing selected it does nothing beyond
     * recording the UI action.
     */
    private void onFabClicked() {
        setLastUIAction("onFabClicked");
        if (selectedClusterItem != null) {

            logClusterItemEvent("UX", "FAB_clicked", selectedClusterItem);

            if (selectedClusterItem instanceof MapElement) {
                MapElement clusterItem = (MapElement) selectedClusterItem;
                onMapElementFabClicked(clusterItem);
            }
            if (selectedClusterItem instanceof LayerElement) {
                startDirectionsViaIntent(selectedClusterItem.getPosition(), AbstractWebserviceActivity.DirectionsMode.walking);
            }
        }
    }

    abstract protected void onMapElementFabClicked(MapElement mapElement);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public AbstractLocationListenerActivity getParent() {
        return (AbstractLocationListenerActivity)super.getParent();
    }

    /**
     * Logs the event with the distance in whole meters from the current location, or -1 when there
     * is no location; any exception is caught so a logging problem cannot stop the selection or
     * FAB action that called it.
     */
    private void logClusterItemEvent(String category, String action, ClusterItem clusterItem) {
        try {
            int distance = -1;
            if (getCurrentLocation() != null) {
                distance = (int) getCurrentLocation().distanceTo(Tools.latLngToLocation(clusterItem.getPosition()));
            }
            logEvent(category, action, clusterItem, distance);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Final so subclasses use onMapInitReady instead; the order matters, since layoutMap and
     * setupMapElementClusterer both need googleMap set.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        log("onMapReady");
        this.googleMap = googleMap;

        // Shows the bottom controls, which also sets the map padding from their position.
        slideViewFromBottom(view.findViewById(R.id.map_controls_layout));

        // Turns off the map's built-in toolbar, my-location button and rotation; the layout has
        // its own my-location button.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);

        // Restores the camera saved by onCameraChange; if that fails in any way, the configured
        // start center and zoom are used, with the zoom cut to an int.
        LatLngZoom latLngZoom = CacheAdapter.getLatLngZoom(getParent());
        try {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngZoom.getLatLng(), latLngZoom.getZoom()));
        } catch (Exception e) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    getRuntimeConfiguration().getMapConfiguration().getMapStartLatLngCenter(),
                    getRuntimeConfiguration().getMapConfiguration().getMapStartZoom().intValue()));
        }

        googleMap.setOnMapClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMarkerClickListener(this);

        // The blue location dot is only enabled with permission; onLocationPermissionGranted turns
        // it on later if permission arrives afterwards.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }

        // load Layer

        layoutMap();
        // Creates the map element cluster manager so subclasses can add elements from
        // onMapInitReady on.
        setupMapElementClusterer();

        onMapInitReady();

    }

    abstract protected void onMapInitReady();

    abstract public void onGeoFencesReady();

    /**
     * Replaces all shown map elements: deselects, removes the old markers, builds a new cluster
     * manager and renderer, then adds only elements with a GPS position and clusters them.
     */
    public void showMapElementsOnMap(ArrayList<MapElement> listData) {

        deselectSelectedClusterItem();
        clearMarkerFromClusterManager(mClusterManager);
        setupMapElementClusterer();

        // Elements without a GPS position are dropped, because a cluster item needs a position to
        // be placed.
        ArrayList<MapElement> legalMapElements = new ArrayList<MapElement>();
        for (MapElement mapElement : listData) {
            if (mapElement.getGPSPosition() != null) {
                legalMapElements.add(mapElement);
            }
        }

        mClusterManager.addItems(legalMapElements);
        mClusterManager.cluster();
    }

    /**
     * Removes every drawn marker, single and cluster, from the map and then empties the manager's
     * items, so nothing from it stays visible.
     */
    public void clearMarkerFromClusterManager(ClusterManager<?> clusterManager) {
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        for (Iterator<Marker> iterator = markers.iterator(); iterator.hasNext(); ) {
            iterator.next().remove();
        }

        Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();
        for (Iterator<Marker> iterator = clusterMarkers.iterator(); iterator.hasNext(); ) {
            iterator.next().remove();
        }

        clusterManager.clearItems();
    }

    /**
     * Starts the layers over: clears the markers of every layer cluster manager, forgets all
     * managers and renderers, then loads each layer again.
     */
    public void loadLayers() {

        log("loadLayers");

        // rmv all LayerElements markers
        for (ClusterManager<LayerElement> clusterManager : getAllLayerElementClusterManagers()) {
            clearMarkerFromClusterManager(clusterManager);
        }

        // Cleared after the markers are removed, since the managers are the only way to reach
        // those markers.
        layerClusterManagerMap.clear();
        layerElementRendererMap.clear();

        for (Layer layer : getLayers()) {
            loadLayerData(layer);
        }
    }

    /**
     * Uses cached layer data when present, otherwise fetches it; both paths end in
     * onLayerDataLoaded, the network path only after caching the result.
     */
    public void loadLayerData(Layer layer) {
        LayerData layerData = CacheAdapter.getLayerData(getParent(), layer);
        if (layerData == null) {
            GetLayerDataRequest layerDataRequest = new GetLayerDataRequest(layer) {
                @Override
                protected void deliverResponse(LayerData layerData) {
                    // An answer that comes after the user left this screen is dropped.
                    if (!isAdded()) {
                        return;
                    }
                    // Cached so the next loadLayers for this layer skips the request.
                    CacheAdapter.addLayerData(getParent(), layerData);
                    onLayerDataLoaded(layerData);
                }

                @Override
                public void deliverError(VolleyError error) {
                    super.deliverError(error);
                }
            };
            addRequestToQueue(layerDataRequest);
        } else {
            onLayerDataLoaded(layerData);
        }
    }

    /**
     * Records the data and draws the layer only when the map layout lists its id as visible;
     * hidden layers are kept for later.
     */
    private void onLayerDataLoaded(LayerData layerData) {
        if (layerDataList == null) {
            layerDataList = new ArrayList<>();
        }
        layerDataList.add(layerData);

        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());
        if (visibleMapLayers.contains(layerData.getLayer().getId())) {
            showLayerOnMap(layerData);
        }
    }

    /**
     * Tapping empty map closes any open info window.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        deselectSelectedClusterItem();
    }

    /**
     * Restores the unselected marker icon, hides both info windows, brings the controls back and
     * clears the selection; it can be called with nothing selected.
     */
    public void deselectSelectedClusterItem() {
        deselectMarkerOnMap(selectedClusterItem);
        setInfoWindowVisible(false);
        slideViewToBottom(mapLayerInfoWindowLayout);
        slideViewFromBottom(controlsLayout);
        selectedClusterItem = null;
    }

    public ClusterItem getSelectedClusterItem() {
        return selectedClusterItem;
    }

    protected EstimateResult getEstimateResult() {
        return null;
    }

    /**
     * The layout settings result re-applies map type, traffic and layers; a places search result
     * is handled in priority order viewport, then lat_lng, then mapelement.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult");
        if (requestCode == REQUEST_MAP_LAYOUT_SETTINGS && resultCode == Activity.RESULT_OK) {
            layoutMap();
        } else if (requestCode == REQUEST_PLACES_SEARCH && resultCode == Activity.RESULT_OK) {
            // A viewport is fitted with 50 pixels of padding; a single point is shown at zoom 15
            // instead.
            final LatLngBounds viewPort = data.getParcelableExtra("viewport");
            if (viewPort != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(viewPort, 50));
            } else if (data.hasExtra("lat_lng")) {
                final LatLng latLng = data.getParcelableExtra("lat_lng");
                if (latLng != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_PLACES_ZOOM));
                }
            } else if (data.hasExtra("mapelement")) {

                // Jumps to the highest zoom first so the element shows as its own marker rather
                // than inside a cluster, then selects it as if it had been tapped.
                if (googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(googleMap.getMaxZoomLevel()));
                }

                MapElement mapElement = data.getParcelableExtra("mapelement");
                onClusterItemClick(mapElement);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps only elements inside the map's currently visible bounds; this runs again on each
     * camera change, so off-screen elements are not clustered.
     */
    private ArrayList<LayerElement> filterVisibleClusterItems(ArrayList<LayerElement> clusterItems) {
        ArrayList<LayerElement> visibleItems = new ArrayList<>();
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        for (LayerElement clusterItem : clusterItems) {
            if (latLngBounds.contains(clusterItem.getPosition())) {
                visibleItems.add(clusterItem);
            }
        }
        return visibleItems;
    }

    /**
     * Builds one cluster manager and renderer for a layer, fills it with the elements on screen
     * and registers both under the layer id.
     */
    private void showLayerOnMap(LayerData layerData) {
        ClusterManager<LayerElement> clusterManager = new ClusterManager<>(getParent(), googleMap);
        LayerElementRenderer layerElementRenderer = new LayerElementRenderer(this, googleMap, layerData.getLayer(), clusterManager);
        layerElementRendererMap.put(layerData.getLayer().getId(), layerElementRenderer);
        clusterManager.setRenderer(layerElementRenderer);

        clusterManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));

        clusterManager.cluster();
        // A tap on a layer element shows the layer info window before selecting it; the window's
        // slide-in animation ends after the selection is set, so it can zoom to that element.
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<LayerElement>() {
            @Override
            public boolean onClusterItemClick(LayerElement layerElement) {
                showInfoWindowForLayerElement(layerElement);
                selectMarkerOnMap(layerElement);
                return true;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<LayerElement>() {
            @Override
            public boolean onClusterClick(Cluster<LayerElement> cluster) {
                return onClusterClicked(cluster);
            }
        });

        // Registered last, after items and listeners are in place, so onMarkerClick and
        // onCameraChange can find it.
        layerClusterManagerMap.put(layerData.getLayer().getId(), clusterManager);
    }

    /**
     * Applies the traffic and map type settings and reloads all layers; called on map ready and
     * after the settings screen returns OK.
     */
    private void layoutMap() {
        googleMap.setTrafficEnabled(getMapLayout().isShowTraffic());
        googleMap.setMapType(getMapLayout().getGoogleMapType());
        loadLayers();
    }

    /**
     * Creates a new map element cluster manager with this fragment as item and cluster listener,
     * and a MapElementRenderer used later to find markers for repainting.
     */
    private void setupMapElementClusterer() {
        mClusterManager = new ClusterManager<>(getParent(), googleMap);

        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterClickListener(this);

        mapElementRenderer = new MapElementRenderer(this, googleMap, mClusterManager);
        mClusterManager.setRenderer(mapElementRenderer);
    }

    /**
     * Called when location permission arrives after the map is ready; before that onMapReady
     * checks the permission itself.
     */
    public void onLocationPermissionGranted() {
        if (googleMap != null) {
            //noinspection MissingPermission
            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Checks in turn: missing permission leads to app settings, disabled location services lead to
     * location settings, no location yet starts listening, and only with a known location and a
     * ready map does it move there.
     */
    public void onMyLocationClicked(View view) {

        if (!hasLocationPermission()) {
            showError(R.string.error_location_permission_missing, R.string.general_settings, new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable token) {
                    openInstalledAppDetails();
                }
            });
        } else if (!getParent().isLocationEnabled()) {
            showError(getString(R.string.map_location_services_deactivated_message), getString(R.string.general_settings), new SnackBar.OnMessageClickListener() {
                @Override
                public void onMessageClick(Parcelable token) {
                    getParent().openLocationSettings();
                }
            });
        } else if ((getCurrentLocation() == null) && (!getParent().isListeningForLocationUpdates())) {
            // The first tap only starts location updates; the camera moves on a later tap once a
            // location exists.
            getParent().startListeningForLocationUpdates();
        } else {
            if ((getCurrentLocation() != null) && (googleMap != null)) {
                moveAndZoomToLatLng(new LatLng(getCurrentLocation().getLatitude(), getCurrentLocation().getLongitude()));
            }
        }
    }

    /**
     * A null item is ignored; otherwise the previous item is repainted unselected before the new
     * one is stored, hooked, logged and painted selected.
     */
    private void selectMarkerOnMap(ClusterItem clusterItem) {
        if (clusterItem != null) {
            if (selectedClusterItem != null) {
                deselectMarkerOnMap(selectedClusterItem);
            }

            selectedClusterItem = clusterItem;
            onMarkerSelected();

            logClusterItemEvent("UX", "Marker_selected", clusterItem);

            paintMarkerForClusterItem(selectedClusterItem, true);
        }
    }

    /**
     * Sets the selected or normal icon on the item's marker, looked up in the map element renderer
     * or in the layer's renderer by layer id; when no marker is returned nothing changes, and
     * exceptions are only printed.
     */
    private void paintMarkerForClusterItem(ClusterItem clusterItem, boolean selected) {
        try {
            if (clusterItem instanceof MapElement) {
                MapElement mapElement = (MapElement) clusterItem;
                Marker marker = mapElementRenderer.getMarker(mapElement);
                if (marker != null) {

                    marker.setIcon(Tools.getDescriptorForMapElement(mapElement, selected, isKeymanager()));
                }
            } else if (clusterItem instanceof LayerElement) {
                LayerElement layerElement = (LayerElement) clusterItem;
                LayerElementRenderer layerElementRenderer = layerElementRendererMap.get(layerElement.getLayerId());
                Marker marker = layerElementRenderer.getMarker(layerElement);
                if (marker != null) {
                    marker.setIcon(layerElementRenderer.getBitmapDescriptorForLayerElement(selected));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when there is a reservation whose device capabilities report the Keymanager device
     * type; this changes which map element icon is drawn.
     */
    private boolean isKeymanager() {
        boolean keymanager = false;
        Reservation reservation = getReservation();
        if (reservation != null) {
            if (reservation.getDeviceCapabilities() != null && reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
                keymanager = true;
            } else {
                keymanager = false;
            }
        }
        return keymanager;
    }

    /**
     * Fills and slides in the map element window, then hides the controls and the layer window so
     * only one bottom panel is shown.
     */
    private void showInfoWindowForMapElement(MapElement mapElement) {
        fillInfoWindow(mapElement);
        setInfoWindowVisible(true);
        slideViewToBottom(controlsLayout);
        slideViewToBottom(mapLayerInfoWindowLayout);
    }

    /**
     * Mirror of showInfoWindowForMapElement for layer elements: shows the layer window and hides
     * the controls and the map element window.
     */
    private void showInfoWindowForLayerElement(LayerElement layerElement) {

        slideViewFromBottom(mapLayerInfoWindowLayout);

        fillLayerElementInfoWindow(layerElement);

        // hide controls
        slideViewToBottom(controlsLayout);

        slideViewToBottom(infoWindowMapElement);
    }

    /**
     * Fills the layer window with the element's image, title, optional description and distance.
     */
    private void fillLayerElementInfoWindow(LayerElement layerElement) {

        TextView titleTextView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_title);
        TextView descTextView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_desc);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.map_info_window_fab);

        fab.setVisibility(View.VISIBLE);

        Layer layer = getLayerById(layerElement.getLayerId());
        // The placeholder drawable is found by the layer's name at run time; getIdentifier returns
        // 0 when no drawable has that name.
        int resId = getResources().getIdentifier(layer.getImagePlaceholderName(), "drawable", getParent().getPackageName());

        ImageView imageView = (ImageView) view.findViewById(R.id.map_layer_info_window_imageView);

        String imageUrl = layerElement.getImageUrl();
        // Without an image URL the placeholder is shown directly; with one, Picasso shows the
        // placeholder while loading and on error.
        if (imageUrl != null) {
            loadImage(imageUrl, imageView, resId);
        } else {
            imageView.setImageResource(resId);
        }

        titleTextView.setText(layerElement.getName());

        // The description row is hidden when the description is null or empty, so no blank row
        // remains.
        if (layerElement.getDescription() != null && !layerElement.getDescription().isEmpty()) {
            view.findViewById(R.id.map_layer_info_window_layout_desc).setVisibility(View.VISIBLE);
            descTextView.setText(layerElement.getDescription());
        } else {
            view.findViewById(R.id.map_layer_info_window_layout_desc).setVisibility(View.GONE);
        }

        fillDistanceView(layerElement);
    }

    /**
     * Only the distance text is refreshed on movement, not the whole window.
     */
    public void onLocationChanged(android.location.Location location) {
        if (selectedClusterItem != null) {
            fillDistanceView(selectedClusterItem);
        }
    }

    private void loadImage(String imageUrl, ImageView imageView, int placeholderRes) {
        Picasso.with(getParent()).load(imageUrl).placeholder(placeholderRes).error(placeholderRes).into(imageView);
    }

    /**
     * Linear search over the configured layers; returns null when no layer has that id.
     */
    private Layer getLayerById(int layerId) {
        for (Layer layer : getLayers()) {
            if (layer.getId() == layerId) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Refreshes the distance and then the type-specific window for the selected item;
     * updateInfoWindow uses it on location updates.
     */
    private void fillInfoWindow(ClusterItem clusterItem) {

        this.fillDistanceView(clusterItem);

        if (clusterItem instanceof MapElement) {
            MapElement mapElement = (MapElement) clusterItem;

            fillMapElementInfoWindow(mapElement);
        } else if (clusterItem instanceof LayerElement) {
            LayerElement layerElement = (LayerElement) clusterItem;

            fillLayerElementInfoWindow(layerElement);
        }
    }

    /**
     * Writes the distance from the current location into the text view of the matching window; a
     * MapElement uses its GPS position, a LayerElement its LatLng turned into a Location.
     */
    private void fillDistanceView(ClusterItem clusterItem) {
        TextView distanceView;

        if(clusterItem instanceof  MapElement){
            MapElement mapElement = (MapElement) clusterItem;
            distanceView = (TextView) view.findViewById(R.id.map_info_window_textView_distance);
            distanceView.setText(Tools.formatDistance(
                    getParent(), getString(R.string.distance_unknown),
                    getCurrentLocation(), mapElement.getGPSPosition().toLocation()));
        }else if(clusterItem instanceof  LayerElement){
            LayerElement layerElement = (LayerElement) clusterItem;
            distanceView = (TextView) view.findViewById(R.id.map_layer_info_window_textView_distance);

            // Location needs a provider name; only latitude and longitude are used for the
            // distance.
            Location location = new Location("");
            location.setLatitude(layerElement.getPosition().latitude);
            location.setLongitude(layerElement.getPosition().longitude);

            distanceView.setText(Tools.formatDistance(
                    getParent(), getString(R.string.distance_unknown),
                    getCurrentLocation(), location));
        }



    }

    /**
     * Fills the map element window; the FAB is shown by default and later steps may hide it.
     */
    private void fillMapElementInfoWindow(MapElement mapElement){

        ImageView iv = (ImageView) view.findViewById(R.id.map_info_window_imageView);
        ImageLoaderTools.loadImageForMapElement(getParent(), mapElement, iv);

        TextView titleTextView = (TextView) view.findViewById(R.id.map_info_window_textView_title);

        titleTextView.setText(mapElement.getName());

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.map_info_window_fab);

        fab.setVisibility(View.VISIBLE);

        TextView priceView = (TextView) view.findViewById(R.id.map_info_window_textView_price);
        TextView fuelLevelView = (TextView) view.findViewById(R.id.map_info_window_textView_fuel_level);
        View fuelLevelLayout = view.findViewById(R.id.map_info_window_layout_fuel_level);

        // The price stays hidden unless an estimate for the element's first category is found.
        priceView.setVisibility(View.INVISIBLE);

        fab.setImageResource(getFABImageResForMapElement(mapElement));

        // Details are shown only for exactly one available item when elements are not shown as
        // stations; zero items hides the FAB, and two or more items show neither details nor fuel
        // level.
        if ((mapElement.getNumberOfAvailableItems() == 1) && (!shouldDisplayMapElementsAsStation())) {
            Item representativeItem = mapElement.getRepresentativeItem();

            String title = representativeItem.getName();
            // The licence plate is appended unless the name already contains it, for example "Blue
            // van" with plate "X1" becomes "Blue van (X1)", while "Blue van X1" stays as it is.
            if (!title.contains(representativeItem.getLicencePlate())) {
                title += " (" + representativeItem.getLicencePlate() + ")";
            }
            titleTextView.setText(title);

            String fuelLevelString = Tools.interpretFuelLevel(getParent(), representativeItem.getFuelLevel());

            if (fuelLevelString != null) {
                fuelLevelLayout.setVisibility(View.VISIBLE);
                fuelLevelView.setText(fuelLevelString);
            } else {
                fuelLevelLayout.setVisibility(View.GONE);
            }

            EstimateResult estimateResult = getEstimateResult();
            if (estimateResult != null) {
                // The estimate is looked up by the first category id and its total is formatted
                // with the provider's currency symbol.
                if (estimateResult.getEstimateForCategoryId(mapElement.getCategories().get(0)) != null) {
                    priceView.setVisibility(View.VISIBLE);
                    priceView.setText(Tools.formatMoneyAmount(estimateResult.getEstimateForCategoryId(
                            mapElement.getCategories().get(0).intValue()).getTotal(), getProviderConfiguration().getCurrencySymbol()));
                }
            }
        } else {
            fuelLevelLayout.setVisibility(View.GONE);
            if (mapElement.getNumberOfAvailableItems() == 0) {
                fab.setVisibility(View.INVISIBLE);
            }
        }

        // hide FAB, when user is no eligible customer
        if (getSelectedCustomer().getState() != CustomerState.Active) {
            // This check runs last so it overrides the visibility set above.
            fab.setVisibility(View.INVISIBLE);
        }
    }

    protected abstract int getFABImageResForMapElement(MapElement mapElement);

    protected abstract boolean shouldDisplayMapElementsAsStation();

    /**
     * Only a visible view is animated down; it is set GONE at once while the animation plays, and
     * a hidden view is left alone.
     */
    private void slideViewToBottom(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(getParent(), R.anim.bottom_down);
            view.startAnimation(bottomDown);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the back press was used to close the selection, so the caller should not
     * go back further.
     */
    public boolean onBackPressed() {
        if (getSelectedClusterItem() != null) {
            deselectSelectedClusterItem();
            return true;
        }
        return false;
    }

    /**
     * An already visible view only updates the map padding; a hidden one slides up, and when the
     * animation ends the padding is fitted to its final position and, for either info window, the
     * camera moves to the selected item.
     */
    private void slideViewFromBottom(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            correctMapPadding(view);
        } else {
            Animation bottomUp = AnimationUtils.loadAnimation(getParent(), R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    correctMapPadding(view);
                    if (view.getId() == R.id.map_info_window || view.getId() == R.id.map_layer_info_window) {
                        zoomToSelectedClusterItem();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(bottomUp);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used after an info window slides in, when the window's height is already part of the map
     * padding.
     */
    private void zoomToSelectedClusterItem() {
        if (selectedClusterItem != null) {
            moveAndZoomToLatLng(selectedClusterItem.getPosition());
        }
    }

    /**
     * Shows the progress bar in place of the reload button while loading, and the button again
     * after.
     */
    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);

        if (loading) {
            view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.VISIBLE);
            view.findViewById(R.id.map_imageView_reload).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.map_progress_bar_reload).setVisibility(View.GONE);
            view.findViewById(R.id.map_imageView_reload).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Animates to the position at zoom 14 or the current zoom, whichever is higher: at zoom 10 it
     * moves to 14, at 17 it stays at 17.
     */
    public void moveAndZoomToLatLng(LatLng position) {
        float zoom = Math.max(MAP_ELEMENT_ZOOM, googleMap.getCameraPosition().zoom);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoom), ZOOM_ANIMATION_DURATION, null);
    }

    /**
     * Sets map padding so the map centers content in the strip between the menu frame and the top
     * of the given bottom panel.
     */
    private void correctMapPadding(View view) {
        Display display = getParent().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int heightDisplay = size.y;

        // Top padding keeps map content below the menu frame, 20 px under its bottom edge.
        // A menu frame not laid out yet has bottom 0, which gives the fallback of 70 px.
        int marginTop = this.view.findViewById(R.id.map_frameLayout_menu).getBottom() + 20;
        if (marginTop == 20) {
            marginTop = 70;
        }

        // Bottom padding is the display height minus the panel's top and the status bar, for
        // example 1920 - 1500 - 60 = 360 pixels.
        googleMap.setPadding(0, marginTop, 0, heightDisplay - view.getTop() - getStatusBarHeight());
    }

    private void setInfoWindowVisible(boolean visible) {
        if (visible) {
            slideViewFromBottom(infoWindowMapElement);
        } else {
            slideViewToBottom(infoWindowMapElement);
        }
    }

    /**
     * A null item is ignored; otherwise the subclass hook runs and the marker gets its normal icon
     * back.
     */
    private void deselectMarkerOnMap(ClusterItem clusterItem) {

        if(clusterItem != null) {

            onDeselectMarker();

            paintMarkerForClusterItem(clusterItem, false);
        }
    }

    /**
     * Shows the window before selecting, as in the layer listener; returning true stops the
     * default marker handling.
     */
    @Override
    public boolean onClusterItemClick(MapElement mapElement) {
        setLastUIAction("onClusterItemClick");
        showInfoWindowForMapElement(mapElement);
        selectMarkerOnMap(mapElement);
        return true;
    }

    @Override
    public boolean onClusterClick(Cluster<MapElement> cluster) {
        return onClusterClicked(cluster);
    }

    /**
     * Animates to the bounds of all items in the cluster with 100 pixels of padding, used for both
     * map element and layer clusters; returning true stops the default handling.
     */
    private boolean onClusterClicked(Cluster<? extends ClusterItem> cluster) {
        setLastUIAction("onClusterClicked");
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (ClusterItem clusterItem : cluster.getItems()) {
            builder.include(clusterItem.getPosition());
        }
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100), ZOOM_ANIMATION_DURATION, null);
        return true;
    }

    /**
     * Closes any selection before the subclass reloads, so no selection is left pointing at a
     * replaced element.
     */
    public void onReloadClicked(View view) {

        setLastUIAction("onReloadClicked");

        deselectSelectedClusterItem();

        onReload();
    }

    abstract protected void onReload();

    public void onUpdateLocation(Location location) {
        updateInfoWindow();
    }

    public void updateInfoWindow() {
        if (selectedClusterItem != null) {
            fillInfoWindow(selectedClusterItem);
        }
    }

    /**
     * The settings screen's OK result is handled in onActivityResult, which re-applies the map
     * layout.
     */
    public void onLayersClicked(View view) {
        setLastUIAction("onLayersClicked");
        Intent i = new Intent(getParent(), MapLayoutSettingActivity.class);
        startActivityForResult(i, REQUEST_MAP_LAYOUT_SETTINGS);
        useSlideUpTransition();
    }

    abstract public void onMenuClicked(View view);

    public CameraPosition getLastCameraPosition() {
        return lastCameraPosition;
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Runs on every camera move: saves the position for onMapReady, logs the visible corners
     * unless in drive mode, and re-clusters map elements and visible layers.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

        lastCameraPosition = cameraPosition;

        setLastUIAction("onCameraChange");

        LatLngZoom latLngZoom = new LatLngZoom(googleMap.getCameraPosition().target.latitude,
                googleMap.getCameraPosition().target.longitude, googleMap.getCameraPosition().zoom);

        CacheAdapter.setLatLngZoom(getParent(), latLngZoom);

        // The four corners share one id from System.nanoTime so they can be grouped: 1 is
        // north-west, 2 north-east, 3 south-west, 4 south-east.
        if (!inDrive()) {
            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

            LatLng northeast = latLngBounds.northeast;
            LatLng southwest = latLngBounds.southwest;

            String id = String.valueOf(System.nanoTime());
            logEvent("CameraChanged", id, "1;" + northeast.latitude + ";" + southwest.longitude);
            logEvent("CameraChanged", id, "2;" + northeast.latitude + ";" + northeast.longitude);
            logEvent("CameraChanged", id, "3;" + southwest.latitude + ";" + southwest.longitude);
            logEvent("CameraChanged", id, "4;" + southwest.latitude + ";" + northeast.longitude);
        }

        maxZoomLevel = googleMap.getMaxZoomLevel();

        // The cluster manager is given this callback explicitly, because this fragment, not the
        // manager, is the map's camera listener.
        if (mClusterManager != null) {
            mClusterManager.onCameraChange(cameraPosition);
        }

        // Layer managers are refilled with only the elements inside the new bounds, so panning
        // shows elements that were skipped before.
        for (LayerData layerData : getLayerDataForVisibleLayers()) {
            ClusterManager<LayerElement> clusterManager = layerClusterManagerMap.get(layerData.getLayer().getId());
            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager.addItems(filterVisibleClusterItems(layerData.getLayerElements()));
                clusterManager.cluster();
            }
        }
    }

    public abstract boolean inDrive();

    /**
     * Gives the marker to the map element manager first, then to each layer manager; false means
     * no manager owns it, so the map's default handling runs.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        setLastUIAction("onMarkerClick");
        if (mClusterManager != null && mClusterManager.onMarkerClick(marker)) {
            return true;
        }
        for (ClusterManager<LayerElement> clusterManager : getAllLayerElementClusterManagers()) {
            if (clusterManager.onMarkerClick(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the loaded layer data whose layer id the map layout marks visible; empty when
     * nothing has loaded yet.
     */
    private ArrayList<LayerData> getLayerDataForVisibleLayers() {
        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());
        ArrayList<LayerData> result = new ArrayList<>();
        if (layerDataList != null) {
            for (LayerData layerData : layerDataList) {
                if (visibleMapLayers.contains(layerData.getLayer().getId())) {
                    result.add(layerData);
                }
            }
        }
        return result;
    }

    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Lists the manager for each visible layer id; an id with no registered manager adds a null
     * entry.
     */
    private ArrayList<ClusterManager<LayerElement>> getAllVisibleLayerElementClusterManagers() {
        ArrayList<Integer> visibleMapLayers = getMapLayout().getVisibleMapLayers(getLayers());

        ArrayList<ClusterManager<LayerElement>> result = new ArrayList<>();
        for (Integer i : visibleMapLayers) {
            result.add(layerClusterManagerMap.get(i));
        }
        return result;
    }

    /**
     * Copies the managers out of the SparseArray by index, so the caller can clear the array after
     * iterating the copy.
     */
    private ArrayList<ClusterManager<LayerElement>> getAllLayerElementClusterManagers() {
        ArrayList<ClusterManager<LayerElement>> result = new ArrayList<>();
        for (int i = 0; i < layerClusterManagerMap.size(); i++) {
            int key = layerClusterManagerMap.keyAt(i);
            result.add(layerClusterManagerMap.get(key));
        }
        return result;
    }

    public void clearMapElements() {
        if (mClusterManager != null) {
            clearMarkerFromClusterManager(mClusterManager);
        }
    }

    /**
     * Only a selected MapElement has a geofence: an Item type uses its representative item's
     * location id, any other type its own id.
     */
    public void showGeoFenceForSelectedMapElement(){
        ClusterItem selectedClusterItem = getSelectedClusterItem();
        if(selectedClusterItem != null  && selectedClusterItem instanceof  MapElement){
            MapElement selectedMapElement = (MapElement) selectedClusterItem;
            int locationId;
            if(selectedMapElement.getType() == MapElementType.Item){
                locationId = selectedMapElement.getRepresentativeItem().getLocationId();
            }else {
                locationId = selectedMapElement.getId();
            }
            showGeoFenceForLocation(locationId);
        }
    }

    /**
     * Removes the previous fence, ignoring errors from it, and draws the new one; returns null and
     * draws nothing when no polygon options exist for the location.
     */
    public Polygon showGeoFenceForLocation(int locationId){
        PolygonOptions polygonOptions = createGeoFencePolygonOptionsForLocation(locationId);

        if (activeGeoFence != null) {
            try {
                activeGeoFence.remove();
            } catch (Exception e) {}
        }

        Polygon polygon = null;
        if(polygonOptions != null){
            activeGeoFence = getGoogleMap().addPolygon(polygonOptions);
            polygon = activeGeoFence;
        }

        return polygon;
    }

    public Polygon getActiveGeoFence() {
        return activeGeoFence;
    }

    public void setActiveGeoFence(Polygon activeGeoFence) {
        this.activeGeoFence = activeGeoFence;
    }

    /**
     * Comes from the parent activity's location listener; null until a location is known.
     */
    public Location getCurrentLocation() {
        return getParent().getCurrentLocation();
    }

    /**
     * Sends each toolbar button to its handler by view id; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.map_imageView_layers){
            onLayersClicked(v);
        }else if(v.getId() == R.id.map_imageView_myLocation){
            onMyLocationClicked(v);
        }else if(v.getId() == R.id.map_imageView_menu){
            onMenuClicked(v);
        }else if(v.getId() == R.id.map_imageView_reload){
            onReloadClicked(v);
        }
    }
}
