/*
 * Lists the three payment gateway kinds the code distinguishes.
 */
package com.kr4.ticketsauce.model.checkin;

public enum TSAGatewayType {
	STRIPE,
	AUTHNET,
	SQUARE
}
