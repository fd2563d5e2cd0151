/*
 * Shows every integer from a minimum to a maximum as a tappable list row, marks the caller's
 * current value and returns the tapped number to the caller as an activity result. The caller
 * supplies bounds, current value and a tag through getIntent, and receives the chosen value
 * together with the same tag, so one caller can tell apart several pickers.
 */
package com.kr4.ticketsauce.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.kr4.kr4lib.adapters.ListRowAdapter;
import com.kr4.kr4lib.listrows.ListRow;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.listrows.PickerListRow;
import com.kr4.ticketsauce.views.HeaderView;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * This key carries the caller's tag both into the picker and back out with the result.
     */
    public static final String TAG = "TAG";
    public static final String MIN_VALUE = "MIN_VALUE";
    public static final String MAX_VALUE = "MAX_VALUE";
    public static final String VALUE = "VALUE";
    private ListRowAdapter listAdapter;
    private ListView listView;
    private int maxValue;
    private int value;
    private String tag;
    private HeaderView headerView;

    private int minValue;

    public static Intent getIntent(Context context, int min, int max, int selected, String tag) {
        Intent intent = new Intent(context, NumberPickerActivity.class);
        intent.putExtra(MIN_VALUE, min);
        intent.putExtra(MAX_VALUE, max);
        intent.putExtra(VALUE, selected);
        intent.putExtra(TAG, tag);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_number_picker);
        tag = getIntent().getExtras().getString(TAG);

        // Missing extras default to a range of 0 to 20 with 0 selected.
        minValue = getIntent().getExtras().getInt(MIN_VALUE, 0);
        maxValue = getIntent().getExtras().getInt(MAX_VALUE, 20);
        value = getIntent().getExtras().getInt(VALUE, 0);

        listView = findViewById(R.id.listView);

        listAdapter = new ListRowAdapter(this);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        setupListRows();
    }

    private void setupListRows() {
        List<ListRow> rows = new ArrayList<ListRow>();

        // A minimum above zero still gets a leading "0" row, so zero can always be picked.
        if (minValue > 0) {
            PickerListRow row = new PickerListRow("0", false);
            rows.add(row);
        }

        int selectedPosition = 0;

        for (int i = minValue; i <= maxValue; ++i) {
            boolean selected = (i == value);

            // Zero is never drawn as selected, even when it is the current value.
            if (i == 0) {
                selected = false;
            }

            if (selected) {
                // The row's index is used as the scroll position. For min 5 and max 8, value 7 is
                // row 3.
                selectedPosition = rows.size();
            }

            PickerListRow row = new PickerListRow(String.valueOf(i), selected);
            rows.add(row);
        }

        listAdapter.setRows(rows);

        // The list is scrolled only when the selected row is past the first row, placing it half
        // the list's height from the top with no animation duration.
        if (selectedPosition != 0) {
            listView.smoothScrollToPositionFromTop(selectedPosition, listView.getHeight() / 2, 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        int selection = getValueForPosition(position);

        // The launching intent is reused for the result, so its min and max extras travel back as
        // well.
        Intent intent = getIntent();
        intent.putExtra(VALUE, selection);
        intent.putExtra(TAG, tag);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Reads the number back from the row's title; this works because every title is either "0" or
     * String.valueOf of an integer in the range.
     */
    private int getValueForPosition(int position) {

        PickerListRow row = (PickerListRow) listAdapter.getRows().get(position);

        String title = row.getTitle();

        return Integer.parseInt(title);
    }
}
