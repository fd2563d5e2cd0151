/*
 * Lets the user pick an activity of the selected event and then one of its instances (a
 * date/time), and returns both ids to the caller with RESULT_OK. The adapter drives both steps:
 * tapping an activity row calls setActivityId, and tapping an instance row calls
 * setInstanceAndReturn, so the activity id is recorded before the result is built. On the instance
 * list, back returns to the activity list instead of leaving the screen.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.views.HeaderView;

public class ActivityPickerActivity extends TSAActivity {

    /**
     * Request code callers can pass when starting this picker for a result.
     */
    public static final int REQUEST_ACTIVITY_OR_INSTANCE_CHANGE = 11001;

    RecyclerView recyclerView;

    HeaderView headerView;

    ActivityPickerAdapter adapter;

    /**
     * Both are set from the adapter's row clicks and sent back as the "selectedInstance" and
     * "selectedActivity" extras.
     */
    String selectedInstanceId;
    String selectedActivityId;

    public static Intent getIntent(Context context) {
        return new Intent(context, ActivityPickerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_picker);

        headerView = findViewById(R.id.headerView);
        headerView.setHeaderClickListener(this);

        recyclerView = findViewById(R.id.picker_recycler_view);
        adapter = new ActivityPickerAdapter(this);
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        headerView.setTitle("Select a new date/time");
    }

    @Override
    public void backClicked() {
        // The adapter's level says which list is shown: 0 for activities, 1 for the instances of
        // the tapped activity. Any other level does nothing here.
        int level = adapter.getLevel();
        switch (level) {
            case 0:
                super.backClicked();
                break;
            case 1: {
                adapter.setLevel(0);
                break;
            }
        }
    }

    public void setActivityId(String id) {
        selectedActivityId = id;
    }

    public void setInstanceAndReturn(String instanceId) {
        selectedInstanceId = instanceId;

        Intent intent = new Intent();
        intent.putExtra("selectedActivity", selectedActivityId);
        intent.putExtra("selectedInstance", selectedInstanceId);

        setResult(RESULT_OK, intent);

        finish();
    }
}
