// Stand-in for the maker's list-row library (com.kr4.kr4lib), which no registry serves:
// a row showing one text in the TextView android.R.id.text1 of the layout getLayoutID() names.
package com.kr4.kr4lib.listrows;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextRow implements ListRow {
    protected String text;

    public TextRow(String text) {
        this.text = text;
    }

    @Override
    public View getView(Activity activity, int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled view is reused only if it came from this row class's layout.
        if (rowView == null || rowView.getTag() != getClass()) {
            rowView = activity.getLayoutInflater().inflate(getLayoutID(), parent, false);
            rowView.setTag(getClass());
        }
        ((TextView) rowView.findViewById(android.R.id.text1)).setText(text);
        return rowView;
    }

    @Override
    public String getSortName() {
        return text;
    }

    /**
     * Subclasses may return another layout holding a TextView with the id android.R.id.text1.
     */
    public int getLayoutID() {
        return android.R.layout.simple_list_item_1;
    }
}
