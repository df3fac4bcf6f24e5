/*
 * Lists map elements, each bound to a row with an icon, a title, extra info, a distance and, when
 * the element has a GPS position, a find-on-map button that calls back into the owning list
 * activity. The caller's list is sorted in place by a comparator built from the location field. In
 * the constructor that field is still null. setLocation sorts again with the given location and
 * refreshes the view. Elements with exactly one available item show that item's name and optional
 * estimate-based info; all others show the element name and an item count.
 * deleteMapElementByItemId removes entries from the same backing list.
 */
package com.zendavio.basebookingapp.adapter;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MapElementListActivity;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.MapElementComparator;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.Item;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

public class MapElementAdapter extends BaseAdapter {

    private EstimateResult estimateResult;
    private MapElementListActivity context;
    private String baseUrl;
    private String currencySymbol;
    private Location location;
    private ArrayList<MapElement> mapElements;

    private boolean useKM = false;

    public MapElementAdapter(MapElementListActivity context, String baseUrl,
            ArrayList<MapElement> mapElements, EstimateResult estimateResult,
            String currencySymbol, boolean useKM) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.mapElements = mapElements;
        this.estimateResult = estimateResult;
        this.currencySymbol = currencySymbol;

        // The location field has not been assigned yet at this point, so this first sort uses a
        // comparator built with null.
        Collections.sort(this.mapElements,
                new MapElementComparator(location));
        this.useKM = useKM;
    }

    /**
     * The stored location is used both for the new sort order and for the distance text of every
     * row bound afterwards.
     */
    public void setLocation(Location location) {
        this.location = location;
        Collections.sort(mapElements,
                new MapElementComparator(location));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mapElements.size();
    }

    @Override
    public MapElement getItem(int position) {
        return mapElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the map element's id, so two rows share an id if two elements do.
        return mapElements.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_map_element, parent, false);
        }

        final MapElement mapElement = getItem(position);

        ImageView ivIcon = ViewHolder.get(convertView, R.id.map_element_list_entry_image);
        TextView tvTitle = ViewHolder.get(convertView, R.id.map_element_list_entry_textView_title);
        TextView tvAddInfo = ViewHolder.get(convertView,
                R.id.map_element_list_entry_textView_add_info);
        TextView tvDistance = ViewHolder.get(convertView,
                R.id.map_element_list_entry_textView_distance);
        ImageView ivFindOnMap = ViewHolder.get(convertView,
                R.id.map_element_list_entry_find_on_map);

        // The button is shown, tinted and given a listener only when a GPS position exists.
        // Otherwise it is set to GONE, so a recycled row never keeps a button from another
        // element. The listener is attached again on every bind, and it captures the final local
        // element, so a click always refers to the element now shown.
        if(mapElement.getGPSPosition() != null) {
            ivFindOnMap.setVisibility(View.VISIBLE);
            Tools.paintImageInView(ivFindOnMap, context.getResources().getColor(R.color.list_button));
            ivFindOnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.onFindMapElementClicked(mapElement);
                }
            });
        } else {
            ivFindOnMap.setVisibility(View.GONE);
        }

        ImageLoaderTools.loadImageForMapElement(context, mapElement, ivIcon);
        // The unknown-distance text is written first so a recycled row never shows an earlier
        // element's distance. It is overwritten below only when a position is present.
        tvDistance.setText(MessageFormat.format(context.getString(R.string.distance),
                context.getString(R.string.distance_unknown)));
        if(mapElement.getPosition() != null) {
            tvDistance.setText(MessageFormat.format(context.getString(R.string.distance),
                    Tools.formatDistance(
                            context,
                            context.getString(R.string.distance_unknown),
                            location,
                            mapElement.getGPSPosition().toLocation()
                    )));
        }

        // With exactly one available item, the row describes that representative item instead of
        // the element as a whole.
        if (mapElement.getNumberOfAvailableItems() == 1) {
            Item item = mapElement.getRepresentativeItem();

            tvTitle.setText(item.getName());

            String addInfo = "";
            // Without an estimate, addInfo stays empty and the view is hidden. With one, the
            // estimate is looked up by the element's first category, so the category list must not
            // be empty.
            if(estimateResult != null) {
                addInfo = Tools.formatAddInfoForItem(context, item, currencySymbol, estimateResult.getEstimateForCategoryId(mapElement.getCategories().get(0)));
            }

            // Rows that leave addInfo empty hide the view rather than show a blank line.
            if (addInfo.isEmpty()) {
                tvAddInfo.setVisibility(View.GONE);
            } else {
                tvAddInfo.setText(addInfo);
                tvAddInfo.setVisibility(View.VISIBLE);
            }
        } else {
            tvTitle.setText(mapElement.getName());
            tvAddInfo.setVisibility(View.VISIBLE);
            if(mapElement.getNumberOfAvailableItems() == 1) {
                tvAddInfo.setText(R.string.single_item);
            } else {
                // The available count replaces the pattern's placeholder, so an element with 3
                // available items shows the x_items text with 3 filled in.
                tvAddInfo.setText(MessageFormat.format(
                        context.getString(R.string.x_items),
                        mapElement.getNumberOfAvailableItems()
                ));
            }
        }

        return convertView;
    }

    /**
     * delete MapElement from backing list
     */
    public boolean deleteMapElementByItemId(int itemId) {
        // Only an element whose id equals itemId and whose type is Item matches. The first match
        // is removed, and the result of List.remove is returned. An itemId of -1, or no match,
        // logs a message and returns false. This method does not itself notify the view of the
        // change.
        if(itemId != -1) {
            MapElement deleteElement = null;
            for(MapElement me: mapElements) {
                if(me.getId() == itemId && me.getType() == MapElementType.Item) {
                    deleteElement = me;
                    // Stopping at the first match and removing after the loop avoids changing the
                    // list while the for-each iterator is still walking it.
                    break;
                }
            }
            if(deleteElement != null) {
                return mapElements.remove(deleteElement);
            } else {
                context.log("mapElementByItemId did not find mapelement with itemid " + itemId);
            }
        } else {
            context.log("mapElementByItemId did not find mapelement with itemid " + itemId);
        }
        return false;
    }
}
