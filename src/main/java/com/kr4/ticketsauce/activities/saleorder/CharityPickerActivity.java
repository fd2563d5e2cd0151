/*
 * Lists the charities of the event selected in TSAEventStore and returns the tapped charity's id
 * to the caller. The list is read in the constructor, before onCreate, and handed to the nested
 * adapter, whose row clicks call setSelectedCharityAndReturn. That method turns a null id into
 * RESULT_CANCELED and any other id into RESULT_OK, with the id under CHARITY_ID_KEY.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.activities.TSAActivity;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.saleorder.TSACharity;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.List;

public class CharityPickerActivity extends TSAActivity {

    /**
     * Request code callers can pass when starting this picker for a result; the chosen id comes
     * back under CHARITY_ID_KEY.
     */
    public static final int REQUEST_CHARITY = 13001;
    public static final String CHARITY_ID_KEY = "selectedCharityId";

    private final TSAEvent selectedEvent;
    private final List<TSACharity> charities;
    private RecyclerView recyclerView;
    private CharityPickerAdapter adapter;

    /**
     * Runs when the system creates the activity, before onCreate, so it relies on an event already
     * being selected in the store; the charity list is kept for the activity's lifetime.
     */
    public CharityPickerActivity() {
        this.selectedEvent = TSAEventStore.getInstance().getSelectedEvent();
        this.charities     = selectedEvent.getCharities();
    }

    public static Intent getIntent(Context context) {
        return new Intent(context, CharityPickerActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charity_picker);
        recyclerView = findViewById(R.id.charity_list_rv);
        adapter = new CharityPickerAdapter(this, charities);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null id finishes the screen as canceled, with no extras.
     */
    public void setSelectedCharityAndReturn(String charityId) {
        Intent intent = new Intent();
        if (charityId != null) {
            intent.putExtra(CHARITY_ID_KEY, charityId);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Static, so it holds no implicit reference to the activity and reaches it only through the
     * parentActivity passed in.
     */
    private static class CharityPickerAdapter extends RecyclerView.Adapter {

        private final List<TSACharity> charities;
        private final CharityPickerActivity parentActivity;

        public CharityPickerAdapter(CharityPickerActivity parentActivity, List<TSACharity> charities) {
            this.charities = charities;
            this.parentActivity = parentActivity;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v = inflater.inflate(R.layout.listrow_charity_picker, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position indexes the same list that getItemCount sizes, so it is in range
            // whenever RecyclerView binds a row.
            final TSACharity charity = charities.get(position);
            if (charity != null) {
                final ViewHolder vh = (ViewHolder) holder;
                vh.charityNameText.setText(charity.getName());
                vh.charityDescriptionText.setText(charity.getDescription());

                // Set on every bind, so it replaces any listener left from the holder's earlier
                // row.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        parentActivity.setSelectedCharityAndReturn(charity.getId());
                    }
                });

            } else {
                // A recycled holder must not keep an earlier charity's text or listener.
                ((ViewHolder) holder).charityNameText.setText(null);
                ((ViewHolder) holder).charityDescriptionText.setText(null);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return charities.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            TextView charityNameText;
            TextView charityDescriptionText;

            /**
             * Looks up the two text views once per holder, so each bind only sets text.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                charityNameText = itemView.findViewById(R.id.charity_picker_name);
                charityDescriptionText = itemView.findViewById(R.id.charity_picker_description);
            }
        }
    }
}
