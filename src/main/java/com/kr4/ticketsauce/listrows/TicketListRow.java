/*
 * Builds one list row for a ticket, inflating the layout once per recycled view and caching its
 * subviews in a ViewHolder kept on the view's tag. Each getView call rebinds the ticket's type,
 * seat, ID and title-cased name, and the loading flag picks the icon and whether a spinner or a
 * chevron shows. A tap on the icon reaches the optional listener through onClick, with the ticket
 * and its activity instance.
 */
package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.utils.Utils;

public class TicketListRow implements ListRow, OnClickListener {
	protected TSATicket ticket;
	/**
	 * Null when the two-argument constructor is used, and onClick then does nothing on a tap.
	 */
	private TicketIconClickListener iconClickListener;
	private boolean loading;
	protected TSAEventActivityInstance activityInstance;
	
	public static interface TicketIconClickListener {
		public void iconClickedForTicket(TSATicket ticket, TSAEventActivityInstance activityInstance);
	}

	/**
	 * Kept on the view's tag so recycled views skip findViewById. It is a different class from
	 * TotalListRow's ViewHolder, so the instanceof check tells the two row types apart.
	 */
	final class ViewHolder {
		TextView name;
		TextView ticketType;
		TextView ticketID;
		ImageView icon;
		ProgressBar spinner;
		ImageView chevron;
		
	}

	public TicketListRow(TSATicket ticket, TSAEventActivityInstance activityInstance) {
		this.ticket = ticket;
		this.activityInstance = activityInstance;
	}

	public TicketListRow(TSATicket ticket, TSAEventActivityInstance activityInstance,
			TicketIconClickListener iconClickListener) {
		this(ticket, activityInstance);
		this.iconClickListener = iconClickListener;
	}

	@Override
	public View getView(Activity activity, int position, View convertView,
			ViewGroup parent) {

		View rowView = convertView;
		ViewHolder holder;

		// reuse views
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			// A null view, or one tagged by another row type, is inflated fresh from getLayoutID.
			// A subclass can swap the layout as long as the new layout keeps the six ids looked up
			// below.
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(getLayoutID(), null);
			// configure view holder
			holder = new ViewHolder();


			holder.name = rowView.findViewById(R.id.name);
			holder.ticketType = rowView.findViewById(R.id.ticketType);
			holder.ticketID = rowView.findViewById(R.id.ticketID);
			holder.icon = rowView.findViewById(R.id.ticketIcon);
			holder.spinner = rowView.findViewById(R.id.spinner);
			holder.chevron = rowView.findViewById(R.id.chevron);
					
			rowView.setTag(holder);
		}

		holder = (ViewHolder) rowView.getTag();
		// The plain type is set first so a recycled view never keeps an earlier row's seat suffix;
		// the seat block below may overwrite it.
		holder.ticketType.setText(ticket.getTicketType());
		holder.ticketID.setText(ticket.getTicketID().replaceAll("-", "\u2011")); // non-breaking hyphen keeps the ID on one line
		holder.name.setText(Utils.toTitleCase(ticket.getName()));
		// The listener is bound again on each call, so taps on a recycled view go to the row it
		// now shows.
		holder.icon.setOnClickListener(this);
		// While loading, the icon shows the _50 drawable of the opposite redeemed state; otherwise
		// it shows the drawable for the current state.
		if (ticket.isRedeemed()) {
			if (this.isLoading()) {
				holder.icon.setImageResource(R.drawable.icon_ticket_50);
			} else {
				holder.icon.setImageResource(R.drawable.icon_ticket_redeemed);
			}
		} else {
			if (this.isLoading()) {
				holder.icon.setImageResource(R.drawable.icon_ticket_redeemed_50);
			} else {
				holder.icon.setImageResource(R.drawable.icon_ticket);
			}
		}

		// A non-empty seat label is appended: type "GA" with seat "A12" shows as "GA-A12". A null
		// or empty label leaves the plain type.
		if (ticket.getSeatLabel() != null && !ticket.getSeatLabel().isEmpty()) {
			String ticketType = ticket.getTicketType();
			String seatLabel = ticket.getSeatLabel();
			holder.ticketType.setText(ticketType + "-" + seatLabel);
		}

		if (this.isLoading()) {
			holder.spinner.setVisibility(View.VISIBLE);
			holder.chevron.setVisibility(View.GONE);
		} else {
			holder.spinner.setVisibility(View.GONE);
			holder.chevron.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}

	@Override
	public String getSortName() {
		return ticket.getName();
	}

	public TSATicket getTicket() {
		return ticket;
	}

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}


	public int getLayoutID() {
		return R.layout.listrow_ticket;
	}

	@Override
	public void onClick(View view) {
		if (this.iconClickListener != null) {
			iconClickListener.iconClickedForTicket(this.ticket, this.activityInstance);
		}
	}



}
