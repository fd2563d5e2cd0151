/*
 * Holds a response's list of activity wrappers and finds the first one whose activity id equals
 * the given id. It returns null when the list is null, nothing matches, or the id is null.
 */
package com.kr4.ticketsauce.model.checkin;

import java.util.List;

public class TSAActivitiesResponse {
	private List<TSAEventActivityWrapper> activities;

	public List<TSAEventActivityWrapper> getActivities() {
		return activities;
	}

	public void setActivities(List<TSAEventActivityWrapper> activities) {
		this.activities = activities;
	}

	public TSAEventActivityWrapper getActivityWrapperWithId(String id) {
		if (activities != null) {
			for (TSAEventActivityWrapper wrapper : activities) {
				if (wrapper.getActivityId() != null && wrapper.getActivityId().equals(id)) {
					return wrapper;
				}
			}
		}
		
		return null;
	}
	
	


}
