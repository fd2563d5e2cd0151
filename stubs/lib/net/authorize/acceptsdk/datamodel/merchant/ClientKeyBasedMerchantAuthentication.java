// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.merchant;

/**
 * The merchant's API login id and public client key.
 */
public class ClientKeyBasedMerchantAuthentication {
    private final String apiLoginID;
    private final String clientKey;

    private ClientKeyBasedMerchantAuthentication(String apiLoginID, String clientKey) {
        this.apiLoginID = apiLoginID;
        this.clientKey = clientKey;
    }

    public static ClientKeyBasedMerchantAuthentication createMerchantAuthentication(String apiLoginID, String clientKey) {
        return new ClientKeyBasedMerchantAuthentication(apiLoginID, clientKey);
    }

    public String getApiLoginID() {
        return apiLoginID;
    }

    public String getClientKey() {
        return clientKey;
    }
}
