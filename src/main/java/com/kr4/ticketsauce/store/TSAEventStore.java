package com.kr4.ticketsauce.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.kr4.ticketsauce.TSAApplication;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivity;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityWrapper;

import java.util.List;

/**
 * Holds the loaded events, the selected event's activity wrappers and the selected activity's
 * instances, plus the current event, activity and instance selection.
 *
 * The selected ids are also written to SharedPreferences, so after a restart
 * EventListActivity.restoreStack can reopen the dashboard. Setting the activity or the instance to null removes its cached id, so after a logout
 * canRestoreState is false.
 */
public class TSAEventStore {

    public static final String TAG = "TSAEventStore";

    private static final String PREFS_NAME = "TSAEventStore";
    private static final String KEY_EVENT_ID = "cached_event_id";
    private static final String KEY_ACTIVITY_ID = "cached_activity_id";
    private static final String KEY_INSTANCE_ID = "cached_instance_id";

    private static TSAEventStore instance;

    private List<TSAEvent> eventList;
    private List<TSAEventActivityWrapper> eventActivityList;
    private List<TSAEventActivityInstance> eventActivityInstanceList;

    private TSAEvent selectedEvent;
    private TSAEventActivity selectedActivity;
    private TSAEventActivityInstance selectedInstance;

    /**
     * Activities call this from field initializers, before their context is attached, so the
     * preferences are always reached through the application context.
     */
    public static TSAEventStore getInstance() {
        if (instance == null) {
            instance = new TSAEventStore();
        }

        return instance;
    }

    public static TSAEventStore getInstance(Context context) {
        return getInstance();
    }

    private SharedPreferences getPreferences() {
        return TSAApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the value under the key, or removes the key when the value is null.
     */
    private void cache(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.apply();
    }

    public List<TSAEvent> getEventList() {
        return eventList;
    }

    public void setEventList(List<TSAEvent> eventList) {
        this.eventList = eventList;
    }

    public List<TSAEventActivityWrapper> getEventActivityList() {
        return eventActivityList;
    }

    public void setEventActivityList(List<TSAEventActivityWrapper> eventActivityList) {
        this.eventActivityList = eventActivityList;
    }

    public List<TSAEventActivityInstance> getEventActivityInstanceList() {
        return eventActivityInstanceList;
    }

    public void setEventActivityInstanceList(List<TSAEventActivityInstance> eventActivityInstanceList) {
        this.eventActivityInstanceList = eventActivityInstanceList;
    }

    public TSAEvent getSelectedEvent() {
        return selectedEvent;
    }

    public void setSelectedEvent(TSAEvent selectedEvent) {
        this.selectedEvent = selectedEvent;
        cache(KEY_EVENT_ID, selectedEvent == null ? null : selectedEvent.getId());
    }

    public TSAEventActivity getSelectedActivity() {
        return selectedActivity;
    }

    public void setSelectedActivity(TSAEventActivity selectedActivity) {
        this.selectedActivity = selectedActivity;
        cache(KEY_ACTIVITY_ID, selectedActivity == null ? null : selectedActivity.getId());
    }

    public TSAEventActivityInstance getSelectedInstance() {
        return selectedInstance;
    }

    public void setSelectedInstance(TSAEventActivityInstance selectedInstance) {
        this.selectedInstance = selectedInstance;
        cache(KEY_INSTANCE_ID, selectedInstance == null ? null : selectedInstance.getId());
    }

    /**
     * The depth of the selection: 2 with an instance, 1 with an activity, otherwise 0.
     */
    public Integer getLevel() {
        if (selectedInstance != null) {
            return 2;
        }
        if (selectedActivity != null) {
            return 1;
        }
        return 0;
    }

    public String getCachedEventId() {
        return getPreferences().getString(KEY_EVENT_ID, null);
    }

    public String getCachedActivityId() {
        return getPreferences().getString(KEY_ACTIVITY_ID, null);
    }

    public String getCachedInstanceId() {
        return getPreferences().getString(KEY_INSTANCE_ID, null);
    }

    /**
     * True only when an event, an activity and an instance id are all cached.
     */
    public boolean canRestoreState() {
        return getCachedEventId() != null && getCachedActivityId() != null && getCachedInstanceId() != null;
    }

    /**
     * Null when the event list is not loaded or holds no event with the id.
     */
    public TSAEvent getEventByID(String eventId) {
        if (eventList != null && eventId != null) {
            for (TSAEvent event : eventList) {
                if (eventId.equals(event.getId())) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Looks in the activity list of the selected event.
     */
    public TSAEventActivity getEventActivityById(String activityId) {
        TSAEventActivityWrapper wrapper = getActivityWrapperById(activityId);
        return wrapper == null ? null : wrapper.getActivity();
    }

    /**
     * Looks in the instance list first, then in the instances of every activity of the selected
     * event (an instance picked for another activity).
     */
    public TSAEventActivityInstance getEventActivityInstanceById(String instanceId) {
        TSAEventActivityInstance found = findInstance(eventActivityInstanceList, instanceId);
        if (found == null && eventActivityList != null) {
            for (TSAEventActivityWrapper wrapper : eventActivityList) {
                found = findInstance(wrapper.getActivityInstance(), instanceId);
                if (found != null) {
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Looks only among the instances of the given activity.
     */
    public TSAEventActivityInstance getEventActivityInstanceById(String activityId, String instanceId) {
        TSAEventActivityWrapper wrapper = getActivityWrapperById(activityId);
        return wrapper == null ? null : findInstance(wrapper.getActivityInstance(), instanceId);
    }

    private TSAEventActivityWrapper getActivityWrapperById(String activityId) {
        if (eventActivityList != null && activityId != null) {
            for (TSAEventActivityWrapper wrapper : eventActivityList) {
                if (activityId.equals(wrapper.getActivityId())) {
                    return wrapper;
                }
            }
        }
        return null;
    }

    private static TSAEventActivityInstance findInstance(List<TSAEventActivityInstance> instances, String instanceId) {
        if (instances != null && instanceId != null) {
            for (TSAEventActivityInstance activityInstance : instances) {
                if (instanceId.equals(activityInstance.getId())) {
                    return activityInstance;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return TAG + "{level=" + getLevel()
                + ", event=" + (selectedEvent == null ? null : selectedEvent.getId())
                + ", activity=" + (selectedActivity == null ? null : selectedActivity.getId())
                + ", instance=" + (selectedInstance == null ? null : selectedInstance.getId())
                + ", cached=" + getCachedEventId() + "/" + getCachedActivityId() + "/" + getCachedInstanceId() + "}";
    }
}
