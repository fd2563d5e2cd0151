/*
 * Wraps a single partner in the capitalized Partner field behind plain accessors.
 */
package com.kr4.ticketsauce.model.checkin;

public class TSAPartnerDataWrapper {

    private TSAPartner Partner;

    public TSAPartner getPartner() {
        return Partner;
    }

    public void setPartner(TSAPartner partner) {
        Partner = partner;
    }
}
