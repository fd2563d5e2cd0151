/*
 * Binds a TSASaleItem to a sale-item row: name, items-per text or a sold-out notice, description,
 * price, count, and an optional price breakdown. The item can be swapped with setSaleItem, and the
 * new one is shown on the next getView. Rows sort by the item's ID rather than its name.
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

public class SaleItemListRow implements ListRow {

	protected TSASaleItem saleItem;
	
	public SaleItemListRow(TSASaleItem item) {
		this.saleItem = item;
	}
	
	@Override
	public String getSortName() {
		return saleItem.getItemID();
	}
	
	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {
			
		View rowView = contentView;
		// Only a view tagged with this class's ViewHolder is reused. Anything else is inflated
		// from getLayoutID, which subclasses can override.
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			rowView = layoutInflater.inflate(this.getLayoutID(), null);
			
			ViewHolder holder = new ViewHolder();
			holder.itemName = rowView.findViewById(R.id.itemName);
            holder.itemDescription = rowView.findViewById(R.id.itemDescription);
			holder.itemCount = rowView.findViewById(R.id.itemCount); 
			holder.itemPrice = rowView.findViewById(R.id.itemPrice);
			holder.itemsPer = rowView.findViewById(R.id.itemsPer); 
			holder.icon = rowView.findViewById(R.id.icon); 
			holder.chevron = rowView.findViewById(R.id.chevron);
			holder.priceBreakdown = rowView.findViewById(R.id.priceBreakdown);
			
			rowView.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		holder.itemName.setText(saleItem.getName());

        // A sold-out item replaces the items-per text with the sold-out string resource.
        if (saleItem.isSoldOut()) {
            holder.itemsPer.setText(R.string.ticket_sold_out);
        } else {
            holder.itemsPer.setText(saleItem.getItemsPerDescription());
        }

        holder.itemDescription.setText(saleItem.getItemDescription());
		holder.itemPrice.setText(saleItem.getPriceString());
		holder.itemCount.setText(saleItem.getItemCountString());

        String priceBreakDown = saleItem.getPriceBreakdownString();
		// A null breakdown hides the view. Setting GONE explicitly matters because a recycled view
		// may still show another item's breakdown.
		if (priceBreakDown != null) {
			holder.priceBreakdown.setText(priceBreakDown);
			holder.priceBreakdown.setVisibility(View.VISIBLE);
		} else {
            holder.priceBreakdown.setVisibility(View.GONE);
        }

        return rowView;
	}
	
	final class ViewHolder {
		TextView itemName;
		TextView itemPrice;
		TextView itemCount;
		TextView itemsPer;
		TextView priceBreakdown;
        TextView itemDescription;
		ImageView icon;
		ImageView chevron;		
	}
	
	public TSASaleItem getSaleItem() {
		return this.saleItem;
	}
	
	/**
	 * Replaces the shown item; the row view updates only when getView runs again.
	 */
	public void setSaleItem(TSASaleItem aSaleItem) {
		this.saleItem = aSaleItem;
	}

	public int getLayoutID() {
		return R.layout.listrow_sale_item;
	}

}
