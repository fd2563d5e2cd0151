/*
 * Binds one check-in order to a list row. getView inflates or reuses a row view, then fills in the
 * ticket count, the order ID and the title-cased full name from the held TSAOrder. Rows sort by
 * the full name as stored.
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
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.utils.Utils;

public class OrderListRow implements ListRow {
	protected TSAOrder order;
	
	public OrderListRow(TSAOrder anOrder) {
        this.order = anOrder;
	}

	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {
			
			View rowView = contentView;
			// A recycled view is reused only if its tag is this class's ViewHolder, so views built
			// by other row types are inflated fresh.
			if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				rowView = layoutInflater.inflate(this.getLayoutID(), null);
				
				ViewHolder holder = new ViewHolder();
				holder.orderName = rowView.findViewById(R.id.orderName);
				holder.ticketCount = rowView.findViewById(R.id.ticketCount); 
				holder.orderID = rowView.findViewById(R.id.orderID);
				holder.orderIcon = rowView.findViewById(R.id.orderIcon);

				rowView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) rowView.getTag();

            holder.ticketCount.setText(this.getCountString());
			// Each hyphen becomes U+2011, a non-breaking hyphen, so the ID does not wrap at a
			// hyphen.
			holder.orderID.setText(order.getOrderID().replaceAll("-", "\u2011"));
			holder.orderName.setText(Utils.toTitleCase(this.order.getFullName()));

			return rowView;
	}

    /**
     * Example: a count of 1 gives "1 Ticket", 4 gives "4 Tickets", and 0 or a negative count gives
     * an empty string.
     */
    private String getCountString() {
        int ticketCount = this.order.getTicketCount().intValue();

        if (ticketCount == 1) {
            return "1 Ticket";
        } else if (ticketCount > 1) {
            return ticketCount + " Tickets";
        } else {
            return "";
        }
    }

	@Override
    public String getSortName() {
        return this.order.getFullName();
    }

    public TSAOrder getOrder() {
        return order;
    }

    public int getLayoutID() {
        return R.layout.listrow_order;
    }

    final class ViewHolder {
		TextView orderName;
		TextView ticketCount;
		TextView orderID;
		ImageView orderIcon;
	}
}
