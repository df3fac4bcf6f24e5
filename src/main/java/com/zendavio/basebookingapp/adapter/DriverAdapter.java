/*
 * Adapts a list of Driver entities for a Spinner. The closed spinner and its drop-down both show
 * the driver's name in the platform's stock spinner layouts, through one shared row builder. The
 * list is held by reference, and setDrivers swaps it and notifies observers so the spinner
 * redraws.
 */
package com.zendavio.basebookingapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Driver;

import java.util.List;

/**
 * Spinner adapter over the drivers of a customer; each row shows the driver's name.
 */
public class DriverAdapter extends BaseAdapter {

    /**
     * Used only to get a LayoutInflater when a row has to be inflated.
     */
    private AbstractWebserviceActivity context;
    /**
     * getCount calls size() on it, so it has to be non-null.
     */
    private List<Driver> drivers;

    public DriverAdapter(AbstractWebserviceActivity context, List<Driver> drivers) {
        this.context = context;
        this.drivers = drivers;
    }

    public List<Driver> getDrivers() {
        return drivers;
    }

    public void setDrivers(List<Driver> drivers) {
        this.drivers = drivers;
        // Without this call the spinner keeps showing rows built from the old list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return drivers.size();
    }

    @Override
    public Driver getItem(int position) {
        return drivers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when setDrivers replaces the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    /**
     * Only the layout differs between the closed view and the drop-down. A recycled convertView is
     * reused without inflating, and both stock layouts carry the text1 TextView that
     * ViewHolder.get looks up.
     */
    private View getRow(int layout, int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);

        TextView titleView = ViewHolder.get(convertView, android.R.id.text1);
        // position must lie in 0..getCount()-1, or List.get throws.
        titleView.setText(getItem(position).getName());
        return convertView;
    }
}
