package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

/**
 * Payment gateway of an organization. gatewayType is not read from JSON; setGatewayType derives it
 * from the "type" string (STRIPE, AUTHNET or SQUARE, any letter case).
 */
public class TSAPaymentGateway {

    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("public_key")
    private String publicKey;
    @SerializedName("auth_net_public_key")
    private String authNetPublicKey;

    private transient TSAGatewayType gatewayType;

    public String getId() {
        return id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAuthNetPublicKey() {
        return authNetPublicKey;
    }

    public TSAGatewayType getGatewayType() {
        return gatewayType;
    }

    /**
     * Leaves gatewayType null when "type" is missing.
     */
    public void setGatewayType() {
        if (type != null) {
            gatewayType = TSAGatewayType.valueOf(type.trim().toUpperCase());
        }
    }
}
