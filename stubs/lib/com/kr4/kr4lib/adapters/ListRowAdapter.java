// Stand-in for the maker's list-row library (com.kr4.kr4lib), which no registry serves:
// a ListView adapter over a list of ListRows, each row building its own view.
package com.kr4.kr4lib.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.kr4.kr4lib.listrows.ListRow;

import java.util.ArrayList;
import java.util.List;

public class ListRowAdapter extends BaseAdapter {
    private final Activity activity;
    private List<ListRow> rows = new ArrayList<ListRow>();

    public ListRowAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the given rows, in their order, and redraws the list.
     */
    public void setRows(List<ListRow> rows) {
        this.rows = rows != null ? rows : new ArrayList<ListRow>();
        notifyDataSetChanged();
    }

    /**
     * Answers the list of rows shown (the same list that was set).
     */
    public List<ListRow> getRows() {
        return rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    /**
     * Answers the row itself.
     */
    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position).getView(activity, position, convertView, parent);
    }
}
