/*
 * Loads 700 by 700 images into views with Picasso, from URLs built by
 * VolleySingleton.createImageUrl on the base URL in the runtime configuration. Each method picks
 * an entity type and id, or passes a map element, and chooses a placeholder drawable that is also
 * shown on error. Offers and reservations show either their category image or their item image.
 */
package com.zendavio.basebookingapp.tools;

import android.widget.ImageView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.Location;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.EntityType;
import com.zendavio.cocosoftrestapi.enums.MapElementType;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;
import com.squareup.picasso.Picasso;

public class ImageLoaderTools {


    public static void loadImageForMapElement(AbstractWebserviceActivity context, MapElement mapElement, ImageView mapElementImageView) {
        // Items get the item placeholder, and every other map element type gets the location
        // placeholder.
        int placeholderRes = mapElement.getType() == MapElementType.Item ? R.drawable.ic_item_dummy : R.drawable.ic_location_dummy;
        Picasso.with(context).load(VolleySingleton.createImageUrl(
                context.getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), mapElement, 700, 700)).placeholder(placeholderRes)
                .error(placeholderRes)
                .into(mapElementImageView);
    }


    public static void loadImageForLocation(AbstractWebserviceActivity context, Location location, ImageView locationImageView) {
        loadImageForEntitiyType(context, EntityType.Location, location.getId(), locationImageView);
    }

    public static void loadImageForReservationOffer(
            AbstractWebserviceActivity context, ReservationOffer reservationOffer, ImageView view) {
        int entityId;
        EntityType entityType;
        // A class-booked offer shows its category's image; otherwise the specific item's image is
        // shown.
        if (reservationOffer.isClassbooked()) {
            entityId = reservationOffer.getCategory().getId();
            entityType = EntityType.Category;
        } else {
            entityId = reservationOffer.getItem().getId();
            entityType = EntityType.Item;
        }
        loadImageForEntitiyType(context, entityType, entityId, view);
    }

    public static void loadImageForEntitiyType(AbstractWebserviceActivity context, EntityType entityType, int entityId, ImageView view) {
        // Item and Category share the item placeholder, which is also the starting value for any
        // enum constant the switch does not list.
        int placeholderRes = R.drawable.ic_item_dummy;
        switch (entityType) {
            case Location:
                placeholderRes = R.drawable.ic_location_dummy;
                break;
            case Item:
                placeholderRes = R.drawable.ic_item_dummy;
                break;
            case Category:
                placeholderRes = R.drawable.ic_item_dummy;
                break;
        }
        Picasso.with(context).load(VolleySingleton.createImageUrl(
                context.getRuntimeConfiguration().getGeneralConfiguration().getBaseUrl(), entityId, entityType, 700, 700)).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    public static void loadImageForReservation(AbstractWebserviceActivity context, Reservation reservation, ImageView view) {
        EntityType entityType = EntityType.Category;
        // The category id is read before the check, so getCategory must be non-null even when the
        // item image ends up being used.
        int id = reservation.getCategory().getId();
        if (com.zendavio.cocosoftrestapi.tools.Tools.showItemForReservation(reservation)) {
            entityType = EntityType.Item;
            id = reservation.getItem().getId();
        }
        loadImageForEntitiyType(context, entityType, id, view);
    }
    
}
