/*
 * Shows a seating-type TSASaleItem as a row with a seating-chart icon, the breakdown of the prices
 * still available, and the selected count. Each getView rereads the item, so count and price
 * changes appear on the next bind. Rows sort by the item's name.
 */
package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.saleorder.TSASaleItem;

/**
 * An item specifically designated a "seating item"
 */
public class SeatItemListRow implements ListRow {

    private TSASaleItem saleItem;

    public SeatItemListRow(TSASaleItem aSaleItem) {
        this.saleItem = aSaleItem;
    }

    @Override
    public View getView(Activity activity, int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // The tag check keeps views from other row types out; a new view gets its holder and icon
        // here.
        if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.listrow_seating, null);

            ViewHolder holder = new ViewHolder();
            holder.priceList = rowView.findViewById(R.id.seat_selection_prices);
            holder.imageView = rowView.findViewById(R.id.seat_icon);
            holder.selectedItemsText = rowView.findViewById(R.id.selected_text_view);

            holder.imageView.setImageResource(R.drawable.seating_chart);

            holder.priceList.setText(saleItem.getPriceBreakdownString());

            // Set the tag of the view
            rowView.setTag(holder);
        }

        // Update the price list and icon
        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.priceList.setText(saleItem.getAvailablePricesBreakdownString());
        holder.imageView.setImageResource(R.drawable.seating_chart);
        // When the item count is 0 or less, the text is cleared to empty so a recycled view does
        // not keep another row's selection text.
        holder.selectedItemsText.setText(saleItem.getItemCount() > 0 ? saleItem.getItemCountString() : "");

        return rowView;
    }

    @Override
    public String getSortName() {
        return saleItem.getName();
    }

    final class ViewHolder {
        TextView priceList;
        TextView selectedItemsText;
        ImageView imageView;
    }
}
