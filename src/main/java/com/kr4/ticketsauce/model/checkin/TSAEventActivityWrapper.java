/*
 * Pairs an activity with its list of scheduled instances and exposes the activity's id for lookups
 * by TSAActivitiesResponse.
 */
package com.kr4.ticketsauce.model.checkin;

import java.util.List;

public class TSAEventActivityWrapper {
	private TSAEventActivity Activity;
	private List<TSAEventActivityInstance> ActivityInstance;

	public TSAEventActivity getActivity() {
		return Activity;
	}

	public void setActivity(TSAEventActivity activity) {
		Activity = activity;
	}

	public List<TSAEventActivityInstance> getActivityInstance() {
		return ActivityInstance;
	}

	public void setActivityInstances(List<TSAEventActivityInstance> activityInstance) {
		this.ActivityInstance = activityInstance;
	}

	/**
	 * Returns null when no activity is set, which makes that lookup skip this wrapper.
	 */
	public String getActivityId() {
		if (Activity != null) {
			return Activity.getId();
		}
		return null;
	}

}
