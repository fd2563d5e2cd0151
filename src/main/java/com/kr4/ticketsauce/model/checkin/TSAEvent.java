/*
 * Holds one event that Gson parses from the event list JSON, plus a payment gateway and charities
 * that callers set afterwards through setters. Because gateway and charities are transient, Gson
 * skips them, so they stay null until set. The charity helpers treat a null list like an empty
 * one, and lookups by id answer null instead of throwing.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;
import com.kr4.ticketsauce.model.saleorder.TSACharity;

import java.util.List;

/**
 * Event record parsed from the event list. The payment gateway and the charities are not part of
 * the event JSON; they are set later from the organization and charity lookups.
 */
public class TSAEvent {

	@SerializedName("id")
	private String id;
	@SerializedName("name")
	private String name;
	@SerializedName("start_formatted")
	private String startFormatted;
	@SerializedName("dateless")
	private boolean dateless;
	@SerializedName("partner_id")
	private String partnerId;
	@SerializedName("organization_id")
	private String organizationId;
	@SerializedName("modernism")
	private boolean modernism;
	@SerializedName("registration_timer")
	private boolean registrationTimer;
	@SerializedName("required_fields")
	private List<String> requiredFields;

	/**
	 * Gson neither reads nor writes these transient fields, so they are null until setGateway or
	 * setCharities is called.
	 */
	private transient TSAPaymentGateway gateway;
	private transient List<TSACharity> charities;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getFormattedStartDate() {
		return startFormatted;
	}
	public boolean isDateless() {
		return dateless;
	}
	public String getPartnerId() {
		return partnerId;
	}
	public String getOrganizationId() {
		return organizationId;
	}
	public boolean isModernism() {
		return modernism;
	}
	public boolean registrationTimerEnabled() {
		return registrationTimer;
	}
	public List<String> getRequiredFields() {
		return requiredFields;
	}
	public TSAPaymentGateway getGateway() {
		return gateway;
	}
	public void setGateway(TSAPaymentGateway gateway) {
		this.gateway = gateway;
	}
	public List<TSACharity> getCharities() {
		return charities;
	}
	public void setCharities(List<TSACharity> charities) {
		this.charities = charities;
	}
	/**
	 * False for a null or empty list. hasMultipleCharities needs at least two entries, so a list
	 * of one gives true here and false there.
	 */
	public boolean hasCharities() {
		return charities != null && charities.size() > 0;
	}
	public boolean hasMultipleCharities() {
		return charities != null && charities.size() > 1;
	}
	/**
	 * Null when no charity of this event has the id.
	 */
	public TSACharity getCharityWithId(String charityId) {
		// The first match in list order wins when ids repeat.
		if (charities != null) {
			for (TSACharity charity : charities) {
				// Null entries and entries without an id are skipped, so a null charityId never
				// matches and the method answers null.
				if (charity != null && charity.getId() != null && charity.getId().equals(charityId)) {
					return charity;
				}
			}
		}
		return null;
	}

}
