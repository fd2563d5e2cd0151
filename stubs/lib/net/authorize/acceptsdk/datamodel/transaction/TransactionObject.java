// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.transaction;

import net.authorize.acceptsdk.datamodel.merchant.ClientKeyBasedMerchantAuthentication;

/**
 * One tokenisation request: card data and the merchant's authentication.
 */
public class TransactionObject {
    private final CardData cardData;
    private final ClientKeyBasedMerchantAuthentication merchantAuthentication;

    private TransactionObject(Builder builder) {
        this.cardData = builder.cardData;
        this.merchantAuthentication = builder.merchantAuthentication;
    }

    public static Builder createTransactionObject(TransactionType type) {
        return new Builder();
    }

    public CardData getCardData() {
        return cardData;
    }

    public ClientKeyBasedMerchantAuthentication getMerchantAuthentication() {
        return merchantAuthentication;
    }

    public static class Builder {
        private CardData cardData;
        private ClientKeyBasedMerchantAuthentication merchantAuthentication;

        private Builder() {
        }

        public Builder cardData(CardData cardData) {
            this.cardData = cardData;
            return this;
        }

        public Builder merchantAuthentication(ClientKeyBasedMerchantAuthentication merchantAuthentication) {
            this.merchantAuthentication = merchantAuthentication;
            return this;
        }

        public TransactionObject build() {
            return new TransactionObject(this);
        }
    }
}
