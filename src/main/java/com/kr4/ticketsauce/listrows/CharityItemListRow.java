package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.saleorder.TSACharity;

/**
 * A ListRow representing a single charity item.
 * It can be set to represent a specific charity or it can be set in "multiple" mode which displays
 * a different type of charity item as a placeholder.
 */
public class CharityItemListRow implements ListRow {
    /** The TSACharity represented by this row */
    private TSACharity selectedCharity;
    /** Whether or not this CharityItem represents multiple possible charities */
    private boolean isMultipleCharityPlaceholder;

    /**
     * Row for one charity. The charity must be non-null, because getView and getSortName both read
     * its name.
     */
    public CharityItemListRow(TSACharity charity) {
        this.selectedCharity = charity;
    }

    /**
     * Placeholder row standing for several charities. selectedCharity stays null and getView shows
     * fixed text instead of a name.
     */
    public CharityItemListRow() {
        isMultipleCharityPlaceholder = true;
    }

    @Override
    public View getView(Activity activity, int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.listrow_charity, null);

            ViewHolder holder = new ViewHolder();
            holder.charityNameLabel = rowView.findViewById(R.id.charity_name);
            holder.subtitle = rowView.findViewById(R.id.charity_subtitle);
            holder.imageView = rowView.findViewById(R.id.charity_icon);

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Placeholder mode never reads selectedCharity, which is null in that mode.
        String name = isMultipleCharityPlaceholder ? "Multiple charities available" : selectedCharity.getName();
        String subtitle = isMultipleCharityPlaceholder ? "Tap to select charity" : "Tap to add donation";

        // Set the text for each field
        holder.charityNameLabel.setText(name);
        holder.subtitle.setText(subtitle);
        // The icon is set on every bind, not only on inflation, so a recycled view always shows
        // the charity icon.
        holder.imageView.setImageResource(R.drawable.charity_icon);

        return rowView;
    }

    @Override
    public String getSortName() {
        return selectedCharity.getName();
    }

    /**
     * Caches the child views in the row's tag so a recycled view skips findViewById.
     */
    final class ViewHolder {
        TextView charityNameLabel;
        TextView subtitle;
        ImageView imageView;
    }
}
