// Stand-in for the maker's list-row library (com.kr4.kr4lib), which no registry serves:
// a row of a ListView that builds its own view, shown through ListRowAdapter.
package com.kr4.kr4lib.listrows;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface ListRow {
    /**
     * Answers the row's view, reusing convertView when it fits.
     */
    View getView(Activity activity, int position, View convertView, ViewGroup parent);

    /**
     * Answers the text the row sorts by.
     */
    String getSortName();
}
