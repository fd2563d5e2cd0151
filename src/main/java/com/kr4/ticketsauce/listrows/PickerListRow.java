/*
 * Shows a title with an accessory image that is visible only when the row is selected. The
 * selected flag is set only through the constructor, so the shown state changes by replacing the
 * row. The title can be changed and appears on the next getView.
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

/**
 * A listrow which can be used as for selecting between choices.
 * This listrow shows its accessory when selected and hides it otherwise
 */
public class PickerListRow implements ListRow {

    protected String title;
    protected boolean selected;

    /**
     * The single-argument form leaves selected false, so the accessory starts hidden.
     */
    public PickerListRow(String aTitle) {
        this.title = aTitle;
    }

    public PickerListRow(String aTitle, boolean aSelected) {
        this.title = aTitle;
        this.selected = aSelected;
    }


    @Override
    public View getView(Activity activity, int position, View contentView, ViewGroup parent) {

        View rowView = contentView;
        if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.listrow_picker, null);

            ViewHolder holder = new ViewHolder();
            holder.titleText = rowView.findViewById(R.id.title);
            holder.accessory = rowView.findViewById(R.id.pickerAccessory);

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        String name = this.title;

        holder.titleText.setText(name);
        // Visibility is set in both branches because a recycled view may still show the previous
        // row's state.
        if (selected) {
            holder.accessory.setVisibility(View.VISIBLE);
        } else {
            holder.accessory.setVisibility(View.GONE);
        }

        return rowView;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getSortName() {
        return title;
    }

    final class ViewHolder {
        TextView titleText;
        ImageView accessory;
    }

}
