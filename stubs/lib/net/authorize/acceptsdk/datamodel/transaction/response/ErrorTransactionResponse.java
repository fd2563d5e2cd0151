// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk.datamodel.transaction.response;

/**
 * A rejected tokenisation, with the message naming what was rejected.
 */
public class ErrorTransactionResponse {
    private final Message firstErrorMessage;

    public ErrorTransactionResponse(String messageText) {
        this.firstErrorMessage = new Message(messageText);
    }

    public Message getFirstErrorMessage() {
        return firstErrorMessage;
    }

    public static class Message {
        private final String messageText;

        Message(String messageText) {
            this.messageText = messageText;
        }

        public String getMessageText() {
            return messageText;
        }
    }
}
