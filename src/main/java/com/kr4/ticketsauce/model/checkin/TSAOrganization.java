/*
 * Gson data holder for an organization, with package-private fields and no accessors.
 * SerializedName maps the snake_case keys, and the other fields bind by field name.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

public class TSAOrganization {

	String id;
	String type;
	String name;
	String slug;
	String description;
	String created;
	String modified;
	String address;
	String address2;
	String city;
	String state;
	String phone;
	String email;
	String country;
	@SerializedName("postal_code")
	String postalCode;
	String timezone;
	@SerializedName("connected_stripe_id")
	String connectedStripeId;
	@SerializedName("payment_gateway_id")
	String paymentGatewayId;
	@SerializedName("active")
	Boolean isActive;
	@SerializedName("use_payment_intents")
	String usesPaymentIntent;
	@SerializedName("primary_partner_org")
	Boolean isPrimaryPartnerOrg;
	String region;
	@SerializedName("partner_id")
	String partnerId;
	
	/**
	 * This is a primitive int, so an absent key leaves 0 instead of null.
	 */
	@SerializedName("event_count")
	int eventCount;

}
