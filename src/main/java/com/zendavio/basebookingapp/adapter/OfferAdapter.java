/*
 * Shows reservation offers as rows with an image, the offer title and optional extra info computed
 * from an estimate for the offer's category. The currency symbol is read from the provider
 * configuration once, in the constructor. setOffers swaps the list reference and refreshes the
 * view, and getView rebinds every field on each call so recycled rows show the current offer.
 */
package com.zendavio.basebookingapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.ImageLoaderTools;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.EstimateResult;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;

import java.util.ArrayList;

public class OfferAdapter extends BaseAdapter {

    private ArrayList<ReservationOffer> offers;
    private AbstractWebserviceActivity context;
    private String currencySymbol;
    private EstimateResult estimateResult;

    /**
     * A null estimateResult is allowed; rows then show no extra info.
     */
    public OfferAdapter(AbstractWebserviceActivity context, ArrayList<ReservationOffer> offers, EstimateResult estimateResult) {
        this.context = context;
        this.offers = offers;
        this.estimateResult = estimateResult;
        // Read once here, so a later change to the provider's currency symbol is not reflected by
        // this adapter.
        this.currencySymbol = context.getProviderConfiguration().getCurrencySymbol();
    }


    public void setOffers(ArrayList<ReservationOffer> offers) {
        // The caller's list is adopted by reference rather than copied.
        this.offers = offers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public ReservationOffer getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the offer's own id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_offers, parent, false);

        ImageView ivIcon = ViewHolder.get(convertView,
                R.id.offer_list_entry_image);
        TextView tvTitle = ViewHolder.get(convertView,
                R.id.offer_list_entry_textView_title);
        TextView tvAddInfo = ViewHolder.get(convertView,
                R.id.offer_list_entry_textView_add_info);

        ReservationOffer offer = offers.get(position);

        ImageLoaderTools.loadImageForReservationOffer(context, offer, ivIcon);

        tvTitle.setText(offer.getTitle());

        String addInfo = "";
        if(estimateResult != null) {
            // The estimate is chosen by the offer's category id and applied to the offer's item.
            // Without an estimate, addInfo stays empty.
            addInfo = Tools.formatAddInfoForItem(context, offer.getItem(), currencySymbol, estimateResult.getEstimateForCategoryId(offer.getCategory().getId()));
        }

        // An empty result hides the view, and any other result is shown, so recycled rows never
        // keep earlier text.
        if (addInfo.isEmpty()) {
            tvAddInfo.setVisibility(View.GONE);
        } else {
            tvAddInfo.setVisibility(View.VISIBLE);
            tvAddInfo.setText(addInfo);
        }

        return convertView;
    }
}
