// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.transaction.response;

/**
 * The opaque data standing for the card: its value and descriptor.
 */
public class EncryptTransactionResponse {
    private final String dataValue;
    private final String dataDescriptor;

    public EncryptTransactionResponse(String dataValue, String dataDescriptor) {
        this.dataValue = dataValue;
        this.dataDescriptor = dataDescriptor;
    }

    public String getDataValue() {
        return dataValue;
    }

    public String getDataDescriptor() {
        return dataDescriptor;
    }
}
