package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;

/**
 * A row to introduce a simple title in a ListView
 */
public class TSATitleListRow implements ListRow {
	protected String title;
	
	/**
	 * Create a listrow with only a title
	 * @param aTitle - text title of the listrow
	 */
	public TSATitleListRow(String aTitle) {
		this.title = aTitle;
	}

	@Override
	public String getSortName() {
		return this.title;
	}

	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {
			
			View rowView = contentView;
			// Reuses only views tagged with this class's ViewHolder. Other tags force a fresh
			// inflation of the title layout.
			if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				rowView = layoutInflater.inflate(R.layout.listrow_tsa_title, null);
				
				ViewHolder holder = new ViewHolder();
				holder.titleText = rowView.findViewById(R.id.textRowText);

				rowView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) rowView.getTag();
			String name = this.title;
			holder.titleText.setText(name);

			return rowView;
	}

	/**
	 * Holds the title view. Its type is what marks a view as a title row when views are recycled.
	 */
	final class ViewHolder {
        TextView titleText;
	}
}
