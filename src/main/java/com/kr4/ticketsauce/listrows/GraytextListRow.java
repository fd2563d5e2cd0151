/*
 * A LoadingListRow variant using the gray-text layout, whose chevron is never shown.
 */
package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.kr4.ticketsauce.R;

public class GraytextListRow extends LoadingListRow {

    public GraytextListRow(String title) {
        super(title);
    }

    @Override
    public View getView(Activity activity, int position, View convertView, ViewGroup parent) {
        // The parent inflates this class's layout through getLayoutID and sets the chevron by
        // loading state, so the line after must hide it again regardless.
        View rowView = super.getView(activity, position, convertView, parent);

        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.chevron.setVisibility(View.GONE);

        return rowView;
    }

    @Override
    public int getLayoutID() {
        return R.layout.listrow_gray_text;
    }
}
