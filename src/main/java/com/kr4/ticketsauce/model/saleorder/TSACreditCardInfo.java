package com.kr4.ticketsauce.model.saleorder;

import com.stripe.android.model.Card;

/**
 * Card data for a card payment. Built from the card widget's Card; the gateway's token is added
 * after tokenization (for Authorize.Net the token is the data value, with its descriptor).
 * Card type codes: 0 unknown, 1 Visa, 2 MasterCard, 3 Discover, 4 American Express.
 */
public class TSACreditCardInfo {

    private String cardNumber;
    private String expMonth;
    private String expYear;
    private int cardType;
    private boolean valid;
    private String token;
    private String authNetDataDescriptor;

    public TSACreditCardInfo(Card card) {
        this.cardNumber = card.getNumber();
        this.expMonth = card.getExpMonth() == null ? null : String.format("%02d", card.getExpMonth());
        this.expYear = card.getExpYear() == null ? null : String.valueOf(card.getExpYear());
        this.valid = card.validateNumber() && card.validateExpiryDate();
        String brand = card.getBrand();
        if (Card.VISA.equals(brand)) {
            this.cardType = 1;
        } else if (Card.MASTERCARD.equals(brand)) {
            this.cardType = 2;
        } else if (Card.DISCOVER.equals(brand)) {
            this.cardType = 3;
        } else if (Card.AMERICAN_EXPRESS.equals(brand)) {
            this.cardType = 4;
        } else {
            this.cardType = 0;
        }
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * All but the last four digits masked.
     */
    public String getRedactedCardNumber() {
        if (cardNumber == null || cardNumber.length() < 4) {
            return "";
        }
        return "**** " + cardNumber.substring(cardNumber.length() - 4);
    }

    public String getExpMonth() {
        return expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public int getCardType() {
        return cardType;
    }

    public boolean isValid() {
        return valid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Authorize.Net's opaque data: the value is kept as the token.
     */
    public void setToken(String dataValue, String dataDescriptor) {
        this.token = dataValue;
        this.authNetDataDescriptor = dataDescriptor;
    }

    public String getAuthNetDataDescriptor() {
        return authNetDataDescriptor;
    }

    @Override
    public String toString() {
        return "TSACreditCardInfo{" + getRedactedCardNumber() + ", " + expMonth + "/" + expYear + ", type " + cardType + "}";
    }
}
