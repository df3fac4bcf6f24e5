/*
 * Turns a list of minute counts into one-line rows in the platform's simple list layout. getView
 * builds each row's text from the count, either as a fixed string resource or as a formatted
 * period with a plus in front. The list is kept by reference and has no setter.
 */
package com.zendavio.basebookingapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;

import org.joda.time.Period;
import org.joda.time.PeriodType;

import java.util.List;

/**
 * Rows of the extend dialog: each value is a number of minutes to add, shown as a period such as
 * "+ 1 hour and 30 minutes". A negative value is the entry that opens the end date dialog.
 */
public class ExtensionValueAdapter extends BaseAdapter {

    /**
     * Passed to LayoutInflater.from and to Tools.getPeriodFormatter.
     */
    private AbstractWebserviceActivity context;
    /**
     * The rows always come from the list given to the constructor.
     */
    private List<Integer> extensionValues;

    public ExtensionValueAdapter(AbstractWebserviceActivity context, List<Integer> extensionValues) {
        this.context = context;
        this.extensionValues = extensionValues;
    }

    @Override
    public int getCount() {
        return extensionValues.size();
    }

    @Override
    public Integer getItem(int position) {
        return extensionValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);

        TextView textView = ViewHolder.get(convertView, android.R.id.text1);
        int minutes = getItem(position);
        // Any negative value picks the string resource, not just -1; zero takes the period branch.
        if (minutes < 0) {
            textView.setText(R.string.extend_reservation_to_end_date_dialog_title);
        } else {
            // normalizedStandard with the dayTime type spreads the minutes over days, hours and
            // minutes, taking a day as 24 hours. For example, 90 becomes 1 hour 30 minutes and
            // 1500 becomes 1 day 1 hour. The formatter from Tools then prints it.
            textView.setText("+ " + Tools.getPeriodFormatter(context).print(Period.minutes(minutes).normalizedStandard(PeriodType.dayTime())));
        }
        return convertView;
    }
}
