package com.kr4.ticketsauce.listrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;

/**
 * A simple listrow with a title and chevron, which shows a spinner in place of the chevron
 * while loading
 */
public class LoadingListRow implements ListRow {
	protected String title;
	protected String subtitle;
    private boolean loading;
	
	/**
	 * Create a listrow with only a title
	 * @param aTitle - text title of the listrow
	 */
	public LoadingListRow(String aTitle) {
		this.title = aTitle;
	}

    /**
     * Create a listrow with a title and subtitle
     * @param aTitle - text title of the listrow
     * @param aSubtitle - subtitle of the listrow
     */
    public LoadingListRow(String aTitle, String aSubtitle) {
        this(aTitle);
        this.subtitle = aSubtitle;
    }
	
	@Override
	public String getSortName() {
		return this.title;
	}
	
	@Override
	public View getView(Activity activity, int position, View contentView, ViewGroup parent) {
			
			View rowView = contentView;
			// A recycled view is reused only if its tag is this class's ViewHolder. Any other tag
			// forces a fresh inflation.
			if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				// Inflates getLayoutID() so subclasses can swap the layout. That layout must hold
				// textRowText, chevron and spinner, while textRowSubtext is optional.
				rowView = layoutInflater.inflate(this.getLayoutID(), null);
				
				ViewHolder holder = new ViewHolder();
				holder.titleText = rowView.findViewById(R.id.textRowText);
				holder.chevron = rowView.findViewById(R.id.chevron);
                holder.spinner = rowView.findViewById(R.id.spinner);
				holder.subText = rowView.findViewById(R.id.textRowSubtext);

				rowView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) rowView.getTag();

            // Set the text for the title and the subtitle
            String name = this.title;
            String subtitle = this.subtitle;
			holder.titleText.setText(name);

            // Hide the subtitle view if there's no text
            if (subtitle == null || subtitle.trim().equals("") || holder.subText == null) {
                // A null subText means the layout has no subtitle view. Blank or whitespace-only
                // subtitles are hidden the same way as null ones.
                if (holder.subText != null) holder.subText.setVisibility(View.GONE);
            } else {
                holder.subText.setText(this.subtitle);
                holder.subText.setVisibility(View.VISIBLE);
            }

            // Spinner and chevron share one slot, and exactly one of them is visible, chosen by
            // the loading flag at bind time.
            if (isLoading()) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.chevron.setVisibility(View.GONE);
            } else {
                holder.spinner.setVisibility(View.GONE);
                holder.chevron.setVisibility(View.VISIBLE);
            }

			return rowView;
	}

	final class ViewHolder {
        TextView titleText;
		TextView subText;
		ImageView chevron;
        ProgressBar spinner;
	}

    public boolean isLoading() {
        return loading;
    }

    /**
     * Only updates the flag. The spinner appears or disappears on the next getView, so the list
     * must be refreshed.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getLayoutID() {
        return R.layout.listrow_loading;
    }
}
