/*
 * Backs the picker list with two levels drawn from the shared TSAEventStore: level 0 lists the
 * selected event's activities, and level 1 lists the instances of the activity last tapped.
 * Tapping an activity that has at least one instance stores its id in the parent activity, keeps
 * its instance list and switches to level 1. Tapping an instance hands its id to the parent, which
 * returns the result. setLevel redraws the whole list, so getItemCount and onBindViewHolder both
 * read the new level and its list on the next pass.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.List;

public class ActivityPickerAdapter extends RecyclerView.Adapter {

    /**
     * The store, event and activity list are read once at construction and are not refreshed while
     * the adapter lives.
     */
    private TSAEventStore store;
    private TSAEvent selectedEvent;
    private List<TSAEventActivityWrapper> availableActivities;
    /**
     * Only set by an activity click, so level 1 shows the list kept from the last activity that
     * had instances.
     */
    private List<TSAEventActivityInstance> availableInstances;

    /**
     * 0 shows activities and 1 shows instances; the parent's back button sets it back to 0.
     */
    private int level;

    private ActivityPickerActivity parentActivity;

    public ActivityPickerAdapter(ActivityPickerActivity parentActivity) {
        this.store = TSAEventStore.getInstance();
        this.selectedEvent = store.getSelectedEvent();
        this.availableActivities = store.getEventActivityList();

        this.level = 0;

        this.parentActivity = parentActivity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Both levels share this row layout, and its spinner is hidden at bind time.
        View v = inflater.inflate(R.layout.listrow_loading, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (level) {
            case 0: {
                if (availableActivities != null) {
                    TSAEventActivityWrapper activity = availableActivities.get(position);
                    if (activity != null) {
                        ViewHolder vh = (ViewHolder) holder;
                        vh.titleText.setText(activity.getActivity().getName());
                        vh.subText.setText(activity.getActivity().getDetails());
                        // A row recycled from the instance list has its subtext hidden.
                        vh.subText.setVisibility(View.VISIBLE);

                        vh.spinner.setVisibility(View.INVISIBLE);

                        vh.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("vh", "at position"+position);
                                // The list is read again at click time through the captured
                                // position. An activity whose instance list is null or empty is
                                // ignored, and the list stays at level 0.
                                List<TSAEventActivityInstance> instances = availableActivities.get(position).getActivityInstance();
                                if (instances != null && instances.size() > 0) {
                                    parentActivity.setActivityId(activity.getActivity().getId());
                                    availableInstances = instances;
                                    setLevel(1);
                                }
                            }
                        });
                    }
                }
                break;
            }
            case 1: {
                if (availableInstances != null) {
                    TSAEventActivityInstance instance = availableInstances.get(position);
                    if (instance != null) {
                        ViewHolder vh = (ViewHolder) holder;
                        vh.titleText.setText(instance.getDateSummary());
                        // INVISIBLE rather than GONE keeps the subtext's space in the row layout.
                        vh.subText.setVisibility(View.INVISIBLE);

                        vh.spinner.setVisibility(View.INVISIBLE);

                        vh.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The parent records the instance id, sets RESULT_OK with both ids
                                // and finishes.
                                parentActivity.setInstanceAndReturn(instance.getId());
                                parentActivity.finish();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must follow the same level as onBindViewHolder so that positions index the same list;
        // level 1 counts the kept instance list.
        switch (level) {
            case 0: {
                return availableActivities.size();
            }
            case 1: {
                return availableInstances.size();
            }
            default: {
                return 0;
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        ImageView chevron;
        ProgressBar spinner;

        TextView subText;

        public ViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.textRowText);
            chevron = itemView.findViewById(R.id.chevron);
            spinner = itemView.findViewById(R.id.spinner);
            subText = itemView.findViewById(R.id.textRowSubtext);
        }
    }

    /**
     * notifyDataSetChanged rebinds every row for the new level; without it the list would keep the
     * previous level's rows and count.
     */
    public void setLevel(int newLevel) {
        level = newLevel;
        notifyDataSetChanged();
    }

    public int getLevel() {
        return level;
    }
}
