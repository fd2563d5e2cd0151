/*
 * Shows one label and amount pair in a list, using the same tag-cached ViewHolder pattern as the
 * ticket rows. The amount arrives already formatted as text, and the label also serves as the sort
 * key.
 */
package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;

public class TotalListRow implements ListRow {

	
	final class ViewHolder {
		TextView labelText;
		TextView amountText;
	}
	
	
	protected String label;
	protected String amount;
	
	public TotalListRow(String label, String amount) {
		this.label = label;
		this.amount = amount;
	}
	
	@Override
	public View getView(Activity activity, int position, View convertView,
			ViewGroup parent) {
		
		View rowView = convertView;
		ViewHolder holder;

		// reuse views
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			// A fresh view is inflated when none is given or when the given one carries another
			// row type's holder.
			LayoutInflater inflater = activity.getLayoutInflater();
			rowView = inflater.inflate(R.layout.listrow_total, null);
			// configure view holder
			holder = new ViewHolder();

			holder.labelText = rowView.findViewById(R.id.labelText);
			holder.amountText = rowView.findViewById(R.id.amountText);
			rowView.setTag(holder);
		}

		holder = (ViewHolder) rowView.getTag();

		holder.labelText.setText(label);
		holder.amountText.setText(amount);
		
		return rowView;
	}

	@Override
	public String getSortName() {
		return label;
	}

}
