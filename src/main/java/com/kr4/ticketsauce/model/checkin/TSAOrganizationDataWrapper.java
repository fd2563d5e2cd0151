/*
 * Carries an organization and a payment gateway side by side in public fields.
 */
package com.kr4.ticketsauce.model.checkin;

public class TSAOrganizationDataWrapper {

    public TSAOrganization Organization;
    public TSAPaymentGateway PaymentGateway;

}
