/*
 * Renders the mixed list built by OrderSummaryActivity in a RecyclerView. getItemViewType turns
 * each object into a number from 0 to 5: tickets, charities, subtotal, total, other line items and
 * Separator headers. It returns -1 for anything else. onCreateViewHolder inflates the section
 * layout for 5 and the item-row layout for every other number. onBindViewHolder casts the object
 * back by the same number and fills icon, description and price. All three methods must use the
 * same numbering; if they disagree, onBindViewHolder will fail a cast.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.model.saleorder.TSACharity;
import com.kr4.ticketsauce.model.saleorder.TSACheckoutLineItem;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.List;

public class OrderSummaryAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, not a copy, so changes made to it by the activity show up
     * here.
     */
    private final List<Object> items;

    public OrderSummaryAdapter(List<Object> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View v;
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            // Tickets, charities, subtotal, total and other line items
            case 0:
            // Types 0 to 4 share one row layout, so a holder bound as one kind can be recycled for
            // another. The bind cases below reset typefaces and images for that reason.
            case 1:
            case 2:
            case 3:
            case 4:
                v = inflater.inflate(R.layout.listrow_summary_item, parent, false);
                viewHolder = new ItemViewHolder(v);
                break;
            case 5:
                v = inflater.inflate(R.layout.listrow_summary_section, parent, false);
                viewHolder = new SectionViewHolder(v);
                break;
            // Also covers the -1 that getItemViewType returns for an unknown object.
            // onBindViewHolder has no case for -1, so such a row stays as inflated.
            default:
                v = inflater.inflate(R.layout.listrow_summary_item, parent, false);
                viewHolder = new ItemViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object object = items.get(position);

        switch (holder.getItemViewType()) {
            case 0:
                ItemViewHolder ticketHolder = (ItemViewHolder) holder;
                ticketHolder.itemTypeImage.setImageResource(R.drawable.icon_ticket);
                ticketHolder.itemDescription.setText(((TSATicket)object).getText());
                ticketHolder.itemPrice.setText(((TSATicket)object).getValue());
                // The price is reset to normal weight because a recycled row may have come from a
                // different item type.
                ticketHolder.itemPrice.setTypeface(null, Typeface.NORMAL);
                break;
            case 1:
                TSACharity charity = (TSACharity) object;
                // The order entry carries only the charity id and amount, so the display name
                // comes from the selected event's charity with the same id.
                TSAEvent event = TSAEventStore.getInstance().getSelectedEvent();
                TSACharity eventCharity = event.getCharityWithId(charity.getId());
                ItemViewHolder charityHolder = (ItemViewHolder) holder;
                charityHolder.itemTypeImage.setImageResource(R.drawable.charity_icon);
                charityHolder.itemDescription.setText(eventCharity.getName());
                charityHolder.itemPrice.setText(charity.getValue());
                charityHolder.itemPrice.setTypeface(null, Typeface.NORMAL);
                break;
            case 2:
                TSACheckoutLineItem lineItem = (TSACheckoutLineItem) object;
                // Lets the subtotal row shrink to its content instead of the layout's minimum
                // height.
                holder.itemView.setMinimumHeight(0);
                ItemViewHolder subtotalHolder = (ItemViewHolder) holder;
                // A resource id of 0 clears whatever icon a recycled row was showing.
                subtotalHolder.itemTypeImage.setImageResource(0);
                subtotalHolder.itemDescription.setText(lineItem.getText());
                subtotalHolder.itemDescription.setTypeface(null, Typeface.BOLD);
                subtotalHolder.itemPrice.setText(lineItem.getValue());
                break;
            case 3:
                TSACheckoutLineItem totalLine = (TSACheckoutLineItem) object;
                ItemViewHolder totalHolder = (ItemViewHolder) holder;
                totalHolder.itemTypeImage.setImageResource(0);
                totalHolder.itemDescription.setText(totalLine.getText());
                totalHolder.itemDescription.setTypeface(null, Typeface.BOLD);
                totalHolder.itemPrice.setText(totalLine.getValue());
                break;
            case 4:
                TSACheckoutLineItem standardLine = (TSACheckoutLineItem) object;
                ItemViewHolder lineItemHolder = (ItemViewHolder) holder;
                lineItemHolder.itemTypeImage.setImageResource(R.drawable.icon_order_summary_fees);
                // The fee icon is tinted gray to set ordinary line items apart from tickets and
                // donations.
                lineItemHolder.itemTypeImage.setColorFilter(Color.GRAY);
                lineItemHolder.itemDescription.setText(standardLine.getText());
                lineItemHolder.itemPrice.setText(standardLine.getValue());
                lineItemHolder.itemPrice.setTypeface(null, Typeface.NORMAL);
                break;
            case 5:
                Separator section = (Separator) object;
                SectionViewHolder sectionHolder = (SectionViewHolder) holder;
                sectionHolder.sectionTitle.setText(section.title);
                break;
        }
    }


    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        // The checks run in order, so an object matching an earlier class never reaches a later
        // test.
        if (o instanceof TSATicket)
            return 0;
        else if (o instanceof TSACharity)
            return 1;
        else if (o instanceof TSACheckoutLineItem){
            TSACheckoutLineItem item = (TSACheckoutLineItem) o;
            // Subtotal is tested before total, so an item flagged as both is drawn as a subtotal.
            // For example, isSubtotalLineItem true and isTotalLineItem true gives 2.
            if (item.isSubtotalLineItem())
                return 2;
            else if (item.isTotalLineItem())
                return 3;
            else
                return 4;
        }
        else if (o instanceof Separator)
            return 5;

        return -1;
    }


    @Override
    public int getItemCount() {
        return  items.size();
    }

    /**
     * Shared by all five item kinds (types 0 to 4). Each holds the icon, description and price
     * views looked up once at creation.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView itemTypeImage;
        TextView itemDescription;
        TextView itemPrice;

        public ItemViewHolder(View itemView) {
            super(itemView);
            itemTypeImage = itemView.findViewById(R.id.item_type_image_view);
            itemDescription = itemView.findViewById(R.id.item_desc_label);
            itemPrice = itemView.findViewById(R.id.item_total);
        }
    }

    /**
     * Used only for Separator rows (type 5).
     */
    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView sectionTitle;

        public SectionViewHolder(View itemview) {
            super(itemview);
            sectionTitle = itemview.findViewById(R.id.section_title);
        }
    }


}
