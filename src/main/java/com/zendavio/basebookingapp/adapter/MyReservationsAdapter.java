/*
 * Backs a sticky-header list of reservations, grouping rows under month-and-year headers taken
 * from each reservation's start. The constructor reads the usage-state visibility and the
 * free-floating mode from the activity once, so later configuration changes are not picked up by
 * this adapter. The mutators edit the held list and refresh the view. syncReservations merges a
 * batch: it removes cancelled reservations, replaces ones already held and appends new ones.
 * getView builds each row from the reservation and these switches, and sets every optional view to
 * GONE when it fills nothing, so recycled rows carry no stale content.
 */
package com.zendavio.basebookingapp.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.configurations.ReservationUsageStateVisibility;
import com.zendavio.basebookingapp.enums.InternalUsageState;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.ReservationStateType;
import com.zendavio.cocosoftrestapi.enums.UsageStateType;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyReservationsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * The pattern gives the full month name followed by the four-digit year, in the default
     * locale. The same string drives both the header text and the header id.
     */
    private SimpleDateFormat sdf_month_and_year = new SimpleDateFormat("MMMM yyyy");

    private ArrayList<Reservation> reservations;
    private String currencySymbol;
    private AbstractWebserviceActivity context;
    /**
     * Copied from the activity at construction and final, so the row layout mode stays fixed for
     * the adapter's lifetime.
     */
    private final boolean freeFloating;
    private boolean showCustomerBadge;
    private LayoutInflater inflater;
    private boolean showPrice;
    private boolean showUsageState;
    private boolean useKM = false;

    public MyReservationsAdapter(AbstractWebserviceActivity context, boolean useKM,
            boolean showPrice, String currencySymbol, boolean showCustomerBadge,
            ArrayList<Reservation> reservations) {
        this.context = context;
        this.showPrice = showPrice;
        ReservationUsageStateVisibility reservationUsageStateVisibility =
                context.getRuntimeConfiguration().getReservationConfiguration()
                        .getReservationUsageStateVisibility();
        // The usage-state badge shows only for VisibleInBoth or VisibleInList; every other
        // visibility value hides it in this list.
        showUsageState =
                (reservationUsageStateVisibility == ReservationUsageStateVisibility.VisibleInBoth || reservationUsageStateVisibility == ReservationUsageStateVisibility.VisibleInList);
        this.showCustomerBadge = showCustomerBadge;
        this.freeFloating = context.isFreeFloatingOnly();
        this.reservations = reservations;
        this.inflater = LayoutInflater.from(context);
        this.useKM = useKM;
        this.currencySymbol = currencySymbol;
    }

    /**
     * There is no notify call here, so the new setting shows only when rows are next bound.
     */
    public void setShowCustomerBadge(boolean showBadge) {
        this.showCustomerBadge = showBadge;
    }

    public void setReservations(ArrayList<Reservation> reservations) {
        // The caller's list is adopted by reference, and later add, remove and sync calls change
        // that same list.
        this.reservations = reservations;
        notifyDataSetChanged();
    }

    /**
     * sync with backing list of reservations to add / remove / update items
     */
    public void syncReservations(Collection<? extends Reservation> collection) {
        // A null collection changes nothing and triggers no refresh. Matching relies on
        // Reservation.equals. For example, with held [A, B] and incoming [A cancelled, B', C], A
        // is removed, C is appended at the end and B' replaces B at B's index. A cancelled
        // reservation that is not held has no effect.
        if (collection != null) {
            ArrayList<Reservation> cancellees = new ArrayList<Reservation>();
            ArrayList<Reservation> adds = new ArrayList<Reservation>();
            ArrayList<Reservation> updates = new ArrayList<Reservation>();
            
            for (Reservation r : collection) {
                if (r.getState() == ReservationStateType.Cancelled) {
                    cancellees.add(r);
                } else if (reservations.contains(r)) {
                    updates.add(r);
                } else {
                    adds.add(r);
                }
            }
            // Removals and additions happen before updates, so each update index is looked up in
            // the final list. The -1 check guards against an entry that is no longer present.
            reservations.removeAll(cancellees);
            reservations.addAll(adds);
            for (Reservation r : updates) {
                int index = reservations.indexOf(r);

                if (index != -1) {
                    reservations.set(index, r);
                }
            }
            notifyDataSetChanged();
        }
    }

    public boolean addAll(Collection<? extends Reservation> collection) {
        // A null collection counts as success: it returns true without touching the list or
        // notifying the view.
        if (collection == null) {
            return true;
        } else {
            // The list is created on first use, so adding works even when no list was ever
            // supplied.
            if (reservations == null)
                reservations = new ArrayList<Reservation>();
            boolean result = reservations.addAll(collection);
            notifyDataSetChanged();
            return result;
        }
    }

    public boolean add(Reservation object) {
        if (reservations == null)
            reservations = new ArrayList<Reservation>();
        boolean result = reservations.add(object);
        notifyDataSetChanged();
        return result;
    }

    public Reservation remove(int index) {
        if (reservations == null)
            reservations = new ArrayList<Reservation>();
        // Throws if the index is out of range, for example any index on an empty list.
        Reservation result = reservations.remove(index);
        notifyDataSetChanged();
        return result;
    }

    public boolean remove(Object object) {
        if (reservations == null)
            reservations = new ArrayList<Reservation>();
        // Removes only the first entry equal to the object and returns whether one was found.
        boolean result = reservations.remove(object);
        notifyDataSetChanged();
        return result;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_header_my_reservations, parent, false);
        }
        TextView textView = ViewHolder.get(convertView, android.R.id.text1);
        textView.setText(getHeaderTextForPosition(position));
        return convertView;
    }

    private String getHeaderTextForPosition(int position) {
        Reservation r = getItem(position);
        // The header reflects only the reservation's start, not its end.
        return sdf_month_and_year.format(r.getFrom());
    }

    @Override
    public long getHeaderId(int position) {
        // Every reservation starting in the same month and year produces the same text and
        // therefore the same id, which lets such rows share one header.
        return getHeaderTextForPosition(position).hashCode();
    }

    @Override
    public int getCount() {
        return reservations.size();
    }

    @Override
    public Reservation getItem(int position) {
        return reservations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the reservation's own id.
        return reservations.get(position).getId();
    }

    public void clear() {
        if (reservations == null)
            reservations = new ArrayList<Reservation>();
        reservations.clear();
        notifyDataSetChanged();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_item_my_reservations, parent, false);
        }

        Reservation reservation = getItem(position);

        TextView customerBadgeView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_customer_badge);
        TextView titleView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_title);
        TextView subTitleView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_sub_title);
        TextView timesView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_times);
        TextView addInfoView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_add_info);
        TextView usageStateView = ViewHolder.get(convertView,
                R.id.my_reservations_listView_textView_usage_state);

        if(showCustomerBadge) {
            customerBadgeView.setVisibility(View.VISIBLE);
            customerBadgeView.setText(reservation.getCustomer().getName());
            // The cast requires the badge layout's background to be a GradientDrawable. Its color
            // is set again on every bind.
            GradientDrawable customerBadgeBackground = (GradientDrawable) customerBadgeView.getBackground();
            customerBadgeBackground.setColor(context.getResources().getColor(R.color.badge_back));
            customerBadgeView.setTextColor(context.getResources().getColor(R.color.badge_text));
        } else {
            customerBadgeView.setVisibility(View.GONE);
        }

        // Here Tools is the REST library's helper; the app's own Tools is written out in full
        // below. When the item is to be shown, the title is the item name followed by its licence
        // plate in parentheses; otherwise it is the category name.
        if (Tools.showItemForReservation(reservation)) {
            String title = reservation.getItem().getName() + " ("
                    + reservation.getItem().getLicencePlate() + ")";
            titleView.setText(title);
        } else {
            String title = reservation.getCategory().getName();
            titleView.setText(title);
        }

        String subTitleText = null;
        // In free-floating mode the subtitle is the category name, and only when the configuration
        // asks for it. Otherwise it is the location name and the city name on two lines.
        if(freeFloating) {
            if(context.getRuntimeConfiguration().getReservationConfiguration().getShowCategory()) {
                subTitleText = reservation.getCategory().getName();
            }
        } else {
            subTitleText = reservation.getLocation().getName() + "\n" + reservation.getCity().getName();
        }

        if (subTitleText != null) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(subTitleText);
        } else {
            subTitleView.setVisibility(View.GONE);            
        }

        String dateText = null;
        // Free-floating reservations that are not over show a single relative time: for
        // NotInUseYet the "ends" text with the end time, otherwise the "started" text with the
        // start time. All other reservations show the whole from–until period.
        if(freeFloating && !com.zendavio.basebookingapp.tools.Tools.isReservationOver(reservation)) {
            if(reservation.getUsageState() == UsageStateType.NotInUseYet) {
                dateText = MessageFormat.format(
                        context.getString(R.string.my_reservations_ends),
                        context.formatRelativeDateTimeSpan(reservation.getUntil())
                );
            } else {
                dateText = MessageFormat.format(
                        context.getString(R.string.my_reservations_started),
                        context.formatRelativeDateTimeSpan(reservation.getFrom())
                );
            }
            
        } else {
            dateText = com.zendavio.basebookingapp.tools.Tools.getStringForTimePeriod(getContext(),
                    reservation.getFrom(), reservation.getUntil());
        }

        timesView.setText(dateText);

        if (showUsageState) {
            usageStateView.setVisibility(View.VISIBLE);
            // Both the badge text and its colors come from the same derived internal state, so
            // they always agree.
            InternalUsageState internalUsageState = com.zendavio.basebookingapp.tools.Tools.getRealUsageStateForReservation(reservation);
            usageStateView.setText(com.zendavio.basebookingapp.tools.Tools.getMessageForUsageState(context, internalUsageState));
            GradientDrawable shape = (GradientDrawable) usageStateView.getBackground();
            shape.setColor(com.zendavio.basebookingapp.tools.Tools.getBackColorForUsageState(context, internalUsageState));
            usageStateView.setTextColor(com.zendavio.basebookingapp.tools.Tools.getFrontColorForUsageState(context,
                    internalUsageState));
        } else {
            usageStateView.setVisibility(View.GONE);
        }

        String addInfo = null;

        // The stored mileage is multiplied by 1000 before formatting, so a value of 12 is passed
        // as 12000.0.
        if (reservation.getMilage() != null) {
            addInfo = com.zendavio.basebookingapp.tools.Tools.formatMileage(context, reservation.getMilage() * 1000.0);
        }

        if (showPrice && reservation.getActualPrice() != null) {
            String priceText = com.zendavio.basebookingapp.tools.Tools.formatMoneyAmount(
                    reservation.getActualPrice(), currencySymbol);
            // When both values exist they are joined as mileage, then " | ", then price; a price
            // alone stands by itself.
            addInfo = addInfo == null ? priceText : (addInfo + " | " + priceText);
        }

        // With neither mileage nor a shown price, the view is hidden.
        if (addInfo == null) {
            addInfoView.setVisibility(View.GONE);
        } else {
            addInfoView.setVisibility(View.VISIBLE);
            addInfoView.setText(addInfo);
        }

        return convertView;
    }
}
