package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

/**
 * Venue of an activity instance. No caller reads its fields yet; they are package-private with no
 * accessors, like TSAOrganization.
 */
public class TSAEventVenue {

	@SerializedName("id")
	String id;
	@SerializedName("name")
	String name;

}
