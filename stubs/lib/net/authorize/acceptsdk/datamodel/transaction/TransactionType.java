// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.transaction;

public enum TransactionType {
    SDK_TRANSACTION_ENCRYPTION
}
