/*
 * Gson data holder for one scheduled instance of an activity. SerializedName maps the snake_case
 * keys to fields, and the ticket types arrive under the key ActivityInstanceTicketType. Apart from
 * plain accessors, its only logic is the check JsonPrefillSerializer runs before reading the
 * selected instance's ticket types.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;
import com.kr4.ticketsauce.model.saleorder.ActivityInstanceTicketType;

import java.util.List;

public class TSAEventActivityInstance {
	

	private String id;
	@SerializedName("event_id")
	private String eventId;
	@SerializedName("activity_id")
	private String activityId;
	@SerializedName("event_venue_id")
	private String eventVenueId;
	private String start;
	@SerializedName("start_formatted")
	private String startFormatted;
	private String end;
	@SerializedName("date_summary")
	private String dateSummary;
	private TSAEventVenue venue;
	/**
	 * There is no setter for this list, so it is filled when Gson reads the JSON, and it stays
	 * null when the key is absent.
	 */
	@SerializedName("ActivityInstanceTicketType")
	private List<ActivityInstanceTicketType> activityInstanceTicketTypes;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
	public String getActivityId() {
		return activityId;
	}
	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
	public String getEventVenueId() {
		return eventVenueId;
	}
	public void setEventVenueId(String eventVenueId) {
		this.eventVenueId = eventVenueId;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getStartFormatted() {
		return startFormatted;
	}
	public void setStartFormatted(String startFormatted) {
		this.startFormatted = startFormatted;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getDateSummary() {
		return dateSummary;
	}
	public void setDateSummary(String dateSummary) {
		this.dateSummary = dateSummary;
	}
	public TSAEventVenue getVenue() {
		return venue;
	}
	public void setVenue(TSAEventVenue venue) {
		this.venue = venue;
	}
	public List<ActivityInstanceTicketType> getActivityInstanceTicketTypes() {
		return this.activityInstanceTicketTypes;
	}
	/**
	 * Returns a boxed Boolean that is true only for a non-null, non-empty list, so an empty list
	 * counts the same as a missing one.
	 */
	public Boolean hasActivityInstanceTicketTypes() {
		return (this.activityInstanceTicketTypes != null && this.activityInstanceTicketTypes.size() > 0);
	} 
	
}
