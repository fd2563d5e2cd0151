/*
 * Inflates a fixed separator layout with no data to bind; its sort name is an empty string.
 */
package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;

/**
 * A listrow to build a separator into a listview
 */
public class SeparatorListRow implements ListRow {

	@Override
	public String getSortName() {
		return "";
	}

	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {
			
		View rowView = contentView;
		if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
			LayoutInflater layoutInflater = activity.getLayoutInflater();
			rowView = layoutInflater.inflate(R.layout.listrow_separator, null);
			
			ViewHolder holder = new ViewHolder();

			// The empty ViewHolder only marks the view as a separator, so the reuse check can
			// recognise it and skip reinflating.
			rowView.setTag(holder);
		}

		return rowView;
	}

    final class ViewHolder {}
}
