/*
 * Draws the map markers for MapElement items grouped by the Google Maps clustering utility. The
 * constructor reads two settings once: whether the reservation's device is a key manager, and
 * whether cluster markers are painted from configuration. At render time the fragment supplies the
 * context, selection, camera and configuration. A single item's icon depends on whether it is
 * selected and on the key-manager flag. A cluster's icon depends on the summed count of available
 * items, drawn either as a painted bitmap or as a fixed drawable, and shouldRenderAsCluster
 * decides which of the two paths a group takes.
 */
package com.zendavio.basebookingapp.tools;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.configurations.MapConfiguration;
import com.zendavio.basebookingapp.fragments.AbstractMapFragment;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.DeviceType;

public class MapElementRenderer extends DefaultClusterRenderer<MapElement> {

	/**
	 * Source of the context, reservation, runtime configuration, selected item and camera position
	 * used while rendering.
	 */
	private AbstractMapFragment mapFragment;

	private boolean showKeyManagerMarker = false;

	/**
	 * Fixed for the renderer's lifetime once read in the constructor; true selects drawn bitmaps,
	 * false the prebuilt cluster drawables.
	 */
	private final boolean paintClusterMarker;

	public MapElementRenderer(AbstractMapFragment mapFragment, GoogleMap map,
			ClusterManager<MapElement> clusterManager) {
		super(mapFragment.getParent(), map, clusterManager);
		this.mapFragment = mapFragment;

		Reservation reservation = mapFragment.getReservation();

		// Any exception while reading the reservation's device type, such as a missing reservation
		// or capabilities object, leaves the key-manager flag false.
		try {
			if (reservation.getDeviceCapabilities().getDeviceType() == DeviceType.Keymanager) {
				showKeyManagerMarker = true;
			}
		} catch (Exception e){
			// do nothing
		}

		paintClusterMarker = mapFragment.getRuntimeConfiguration().getMapConfiguration().getPaintClusterMarker();
	}

	@Override
	protected void onBeforeClusterItemRendered(MapElement element,
			MarkerOptions markerOptions) {

		// The element provided via getSelectedClusterItem() is displayed
		// using the "focus" marker.
		boolean selected = element.equals(mapFragment.getSelectedClusterItem());
		markerOptions.icon(Tools.getDescriptorForMapElement(element, selected, showKeyManagerMarker));
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<MapElement> cluster,
			MarkerOptions markerOptions) {

		// Sums available items across the whole cluster, e.g. elements with 2, 0 and 1 free give a
		// total of 3.
		int numberOfFreeItems = 0;
		for (MapElement mapElement : cluster.getItems()) {
			numberOfFreeItems += mapElement.getNumberOfAvailableItems();
		}
		if(paintClusterMarker) {
			// A total of zero picks the reserved colors and any other total the free colors; the
			// drawn text is the total only when the configuration asks to show the size, otherwise
			// an empty string.
			if (numberOfFreeItems == 0) {
				MapConfiguration mapConfiguration = mapFragment.getRuntimeConfiguration().getMapConfiguration();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(mapFragment.getParent(),
						mapConfiguration.getClusterMarkerReservedTextColor(),
						mapConfiguration.getClusterMarkerReservedInnerColor(),
						mapConfiguration.getClusterMarkerReservedOuterColor(),
						mapConfiguration.getClusterMarkerSize(),
						mapConfiguration.getClusterMarkerShowSize() ? "" + numberOfFreeItems : "")));
			} else {
				MapConfiguration mapConfiguration = mapFragment.getRuntimeConfiguration().getMapConfiguration();
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Tools.drawTextToBitmap(mapFragment.getParent(),
						mapConfiguration.getClusterMarkerFreeTextColor(),
						mapConfiguration.getClusterMarkerFreeInnerColor(),
						mapConfiguration.getClusterMarkerFreeOuterColor(),
						mapConfiguration.getClusterMarkerSize(),
						mapConfiguration.getClusterMarkerShowSize() ? "" + numberOfFreeItems : "")));
			}
		}else {
			// Totals 0 to 9 each map to their own drawable, and anything above 9, e.g. 14, falls
			// to the shared cluster9more image.
			switch (numberOfFreeItems) {
			case 0:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster0));
				break;
			case 1:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster1));
				break;
			case 2:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster2));
				break;
			case 3:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster3));
				break;
			case 4:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster4));
				break;
			case 5:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster5));
				break;
			case 6:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster6));
				break;
			case 7:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster7));
				break;
			case 8:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster8));
				break;
			case 9:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster9));
				break;
			default:
				markerOptions.icon(BitmapDescriptorFactory
						.fromResource(R.drawable.cluster9more));
				break;
			}
		}
	}

	// Draw a single marker if the cluster size is 1
	@SuppressWarnings("rawtypes")
	@Override
	protected boolean shouldRenderAsCluster(Cluster cluster) {
		boolean renderAsCluster = true;

		try {
            // If reading the camera position or its zoom throws, this check is skipped and only
            // the size rule below decides.
            if (mapFragment.getLastCameraPosition().zoom == mapFragment.getMaxZoomLevel()) {
                // At the maximum zoom level every item is drawn as a single marker
                renderAsCluster = false;
            }
        } catch (Exception e) {
        }

        // A group of one item is always drawn as a single marker, whatever the zoom.
        if (cluster.getSize() <= 1) {
			renderAsCluster = false;
		}
		return renderAsCluster;
	}
}
