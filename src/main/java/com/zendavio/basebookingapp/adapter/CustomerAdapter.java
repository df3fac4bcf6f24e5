/*
 * Supplies customers to a spinner-style widget, filling the collapsed view and each dropdown row
 * through the shared static helper, which shows the customer's name and, for some customers, a
 * tinted warning icon. The adapter keeps a reference to the caller's list rather than a copy, so
 * addCustomer changes that list and then refreshes the widget. The inToolbar flag only recolors
 * the collapsed view's text.
 */
package com.zendavio.basebookingapp.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.enums.CustomerState;

import java.util.List;

public class CustomerAdapter extends BaseAdapter {

    private AbstractWebserviceActivity context;
    private List<Customer> customers;

    /**
     * When true, getView paints the selected-item text in the action bar text color; dropdown rows
     * keep the layout's own color.
     */
    private boolean inToolbar;

    public CustomerAdapter(AbstractWebserviceActivity context, List<Customer> customers, boolean inToolbar) {
        this.context = context;
        this.customers = customers;
        this.inToolbar = inToolbar;
    }

    /**
     * The warning drawable goes at the end position only when the state is not Active and the id
     * is not -1. An inactive customer with id 7 gets the icon, and any customer with id -1 never
     * does. The else branch clears all drawables, so a recycled view does not keep an icon from an
     * earlier customer.
     */
    public static void fillCustomerInTextView(AbstractWebserviceActivity context, Customer customer, TextView textView) {
        if(customer.getState() != CustomerState.Active && customer.getId() != -1) {
            Drawable customerWarningDrawable = Tools.getTintedDrawable(context, R.drawable.ic_info_warning, R.color.warning);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, customerWarningDrawable, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        textView.setText(customer.getName());
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Customer getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the customer's own id, not its position in the list.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when the widget offers no recycled one, and the text is then
        // rebound on every call.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_spinner_item, parent, false);

        Customer customer = getItem(position);

        TextView titleView = ViewHolder.get(convertView, android.R.id.text1);
        fillCustomerInTextView(context, customer, titleView);
        titleView.setTypeface(null, Typeface.BOLD);
        if(inToolbar)
            titleView.setTextColor(context.getResources().getColor(R.color.actionbar_text));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_spinner_dropdown_item, parent,
                    false);

        Customer customer = getItem(position);

        TextView titleView = ViewHolder.get(convertView, android.R.id.text1);
        fillCustomerInTextView(context, customer, titleView);

        return convertView;
    }

    public int getPosition(Customer customer) {
        try {
            // indexOf depends on Customer.equals and returns -1 when no entry matches. Any
            // exception also yields -1, so callers cannot tell a failure from a miss.
            return customers.indexOf(customer);
        } catch (Exception e) {
            return -1;
        }
    }

    public void addCustomer(int position, Customer customer) {
        // The position must lie between 0 and the current size, or List.add throws. The notify
        // call makes the widget redraw with the inserted entry.
        customers.add(position, customer);
        notifyDataSetChanged();
    }
}
