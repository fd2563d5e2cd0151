/*
 * Binds one TSASaleItemPrice to a row showing its name, price string and count, and sorts rows by
 * the price's name.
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
import com.kr4.ticketsauce.store.TSASaleItemPrice;

public class SaleItemPriceListRow implements ListRow {

	/**
	 * Read on every getView, so changes made to this price object show on the next bind.
	 */
	protected TSASaleItemPrice price;

	public SaleItemPriceListRow(TSASaleItemPrice aPrice) {
		this.price = aPrice;
	}

	@Override
	public String getSortName() {
		return this.price.getName();
	}

	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {

		View rowView = contentView;
		// A view is reused only when its tag is this class's ViewHolder; otherwise the layout from
		// getLayoutID is inflated.
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			rowView = layoutInflater.inflate(this.getLayoutID(), null);

			ViewHolder holder = new ViewHolder();
			holder.itemName = rowView.findViewById(R.id.itemName);
			holder.itemCount = rowView.findViewById(R.id.itemCount); 
			holder.itemPrice = rowView.findViewById(R.id.itemPrice);
			holder.chevron = rowView.findViewById(R.id.chevron);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		holder.itemName.setText(this.price.getName());
		holder.itemPrice.setText(this.price.getPriceString());
		// String.valueOf turns the count into text; an int passed straight to setText would be
		// taken as a string resource ID.
		holder.itemCount.setText(String.valueOf(this.price.getCount()));

		return rowView;
	}

	final class ViewHolder {
		TextView itemName;
		TextView itemPrice;
		TextView itemCount;
		ImageView chevron;		
	}

	public int getLayoutID() {
		return R.layout.listrow_sale_item_price;
	}
}
