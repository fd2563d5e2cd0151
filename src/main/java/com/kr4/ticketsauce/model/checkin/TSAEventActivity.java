package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

/**
 * Activity of an event, parsed from the "Activity" object of an activity wrapper.
 */
public class TSAEventActivity {

	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("summary")
	private String summary;
	@SerializedName("details")
	private String details;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getSummary() {
		return summary;
	}
	public String getDetails() {
		return details;
	}

}
