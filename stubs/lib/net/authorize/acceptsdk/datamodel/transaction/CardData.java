// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.transaction;

/**
 * Card number and expiry to tokenise.
 */
public class CardData {
    private final String cardNumber;
    private final String expirationMonth;
    private final String expirationYear;

    private CardData(Builder builder) {
        this.cardNumber = builder.cardNumber;
        this.expirationMonth = builder.expirationMonth;
        this.expirationYear = builder.expirationYear;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public static class Builder {
        private final String cardNumber;
        private final String expirationMonth;
        private final String expirationYear;

        public Builder(String cardNumber, String expirationMonth, String expirationYear) {
            this.cardNumber = cardNumber;
            this.expirationMonth = expirationMonth;
            this.expirationYear = expirationYear;
        }

        public CardData build() {
            return new CardData(this);
        }
    }
}
