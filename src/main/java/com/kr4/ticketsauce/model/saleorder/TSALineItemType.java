/*
 * Fee categories for checkout lines; TSACheckoutLineItem.setFeeType maps keys onto these names and
 * falls back to UNKNOWN.
 */
package com.kr4.ticketsauce.model.saleorder;

public enum TSALineItemType {
    SUBTOTAL,
    FEES,
    CUSTOM_FEE,
    TOTAL,
    PROMO,
    UNKNOWN
}
