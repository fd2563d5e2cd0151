package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;

/**
 * This listrow will have a info button which will call the didRequestOrderSummary in the
 * interface callback when clicked.
 */
public class SaleOrderButtonListRow implements ListRow {

    /**
     * Passes back the row's button tag, so one callback can serve several rows and tell them
     * apart.
     */
    public interface InfoButtonCallback {
        /**
         * Handle system request to display the order summary in another view
         *
         * @param buttonTag int which was passed in during the creation of the row
         */
        void didRequestOrderSummary(int buttonTag);
    }

    protected String title;
    protected int buttonTag;
    private InfoButtonCallback infoButtonCallback;

    public SaleOrderButtonListRow(String aTitle, int aButtonTag, InfoButtonCallback infoButtonCallback) {
        this.title = aTitle;
        this.buttonTag = aButtonTag;
        this.infoButtonCallback = infoButtonCallback;
    }

    @Override
    public View getView(Activity activity, int position, View contentView, ViewGroup parent) {

        View rowView = contentView;
        if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.listrow_sale_order_button, null);

            ViewHolder holder = new ViewHolder();
            holder.titleText = rowView.findViewById(R.id.textRowText);
            holder.showSummaryIcon = rowView.findViewById(R.id.show_summary_button);

            ImageButton infoButton = holder.showSummaryIcon;
            // The info icon is drawn as the background and tinted gray with SRC_ATOP, which keeps
            // the drawable's transparent areas clear.
            infoButton.setBackgroundResource(R.drawable.info_icon);
            infoButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        String name = this.title;
        holder.titleText.setText(name);
        // Set up the callback for this button on every bind, since a recycled view still calls
        // the row that used it last.
        holder.showSummaryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // infoButtonCallback must be non-null, since it is called without a check.
                infoButtonCallback.didRequestOrderSummary(buttonTag);
            }
        });

        return rowView;
    }

    @Override
    public String getSortName() {
        return this.title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getButtonTag() {
        return buttonTag;
    }

    /**
     * buttonTag is read at click time, so a change applies to the next click without rebinding.
     */
    public void setButtonTag(int buttonTag) {
        this.buttonTag = buttonTag;
    }

    final class ViewHolder {
        TextView titleText;
        ImageButton showSummaryIcon;
    }
}
