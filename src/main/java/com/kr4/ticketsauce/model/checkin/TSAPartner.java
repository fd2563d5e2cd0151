/*
 * Gson data holder for a partner. SerializedName maps the snake_case keys, and name, slug and id
 * bind by field name. The accessors read and write the fields with no checks or conversion.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

public class TSAPartner {

    private String name;
    private String slug;
    @SerializedName("server_name")
    private String serverName;
    @SerializedName("partner_group_id")
    private String partnerGroupId;
    /**
     * Uses the same key name as TSAOrganization's paymentGatewayId and holds a string id, not a
     * gateway object.
     */
    @SerializedName("payment_gateway_id")
    private String paymentGatewayId;
    /**
     * This JSON key differs from TSAOrganization's connected_stripe_id.
     */
    @SerializedName("connected_stripe_account_id")
    private String connectedStripeAccountId;
    /**
     * Bound by field name, so the JSON key must be exactly id.
     */
    private String id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getPartnerGroupId() {
        return partnerGroupId;
    }

    public void setPartnerGroupId(String partnerGroupId) {
        this.partnerGroupId = partnerGroupId;
    }

    public String getPaymentGatewayId() {
        return paymentGatewayId;
    }

    public void setPaymentGatewayId(String paymentGatewayId) {
        this.paymentGatewayId = paymentGatewayId;
    }

    public String getConnectedStripeAccountId() {
        return connectedStripeAccountId;
    }

    public void setConnectedStripeAccountId(String connectedStripeAccountId) {
        this.connectedStripeAccountId = connectedStripeAccountId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
