// Stand-in for Authorize.Net's Accept SDK for Android, which no registry serves: it tokenises
// card data without any network, answering an opaque value made from the card data it was given.
package net.authorize.acceptsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.authorize.acceptsdk.datamodel.merchant.ClientKeyBasedMerchantAuthentication;
import net.authorize.acceptsdk.datamodel.transaction.CardData;
import net.authorize.acceptsdk.datamodel.transaction.TransactionObject;
import net.authorize.acceptsdk.datamodel.transaction.callbacks.EncryptTransactionCallback;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;
import net.authorize.acceptsdk.datamodel.transaction.response.ErrorTransactionResponse;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;

public class AcceptSDKApiClient {
    /** Descriptor of the opaque data, as the payment gateway expects it. */
    public static final String DATA_DESCRIPTOR = "COMMON.ACCEPT.INAPP.PAYMENT";

    public enum Environment {
        SANDBOX, PRODUCTION
    }

    private final Environment environment;

    private AcceptSDKApiClient(Builder builder) {
        this.environment = builder.environment;
    }

    /**
     * Checks the card data and merchant authentication and answers, on the main thread, either
     * the opaque data (Base64 of number|MM|YYYY) or an error naming the first field it rejects.
     */
    public void getTokenWithRequest(TransactionObject transactionObject, final EncryptTransactionCallback callback) {
        final String error = check(transactionObject);
        final CardData card = transactionObject.getCardData();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onErrorReceived(new ErrorTransactionResponse(error));
                } else {
                    String plain = card.getCardNumber() + "|" + String.format("%02d", month(card))
                            + "|" + year(card);
                    String dataValue = Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
                    callback.onEncryptionFinished(new EncryptTransactionResponse(dataValue, DATA_DESCRIPTOR));
                }
            }
        });
    }

    /** Answers the message for the first field the gateway would reject, or null. */
    private static String check(TransactionObject transactionObject) {
        ClientKeyBasedMerchantAuthentication auth = transactionObject.getMerchantAuthentication();
        CardData card = transactionObject.getCardData();
        if (auth == null || isEmpty(auth.getApiLoginID())) {
            return "Please provide valid apiloginid.";
        }
        if (isEmpty(auth.getClientKey())) {
            return "Please provide valid clientkey.";
        }
        if (card == null || !luhnValid(card.getCardNumber())) {
            return "Please provide valid credit card number.";
        }
        int month = month(card);
        if (month < 1 || month > 12) {
            return "Please provide valid expiration month.";
        }
        int year = year(card);
        if (year < 0) {
            return "Please provide valid expiration year.";
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        if (year < thisYear || (year == thisYear && month < thisMonth)) {
            return "Expiration date must be in the future.";
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 13 to 19 digits whose Luhn checksum is 0. */
    private static boolean luhnValid(String number) {
        if (number == null || !number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The expiry month, or -1 when it is not a number. */
    private static int month(CardData card) {
        String m = card.getExpirationMonth();
        return m != null && m.matches("\\d{1,2}") ? Integer.parseInt(m) : -1;
    }

    /** The four-digit expiry year (two digits mean 20YY), or -1 when it is neither. */
    private static int year(CardData card) {
        String y = card.getExpirationYear();
        if (y != null && y.matches("\\d{2}")) {
            return 2000 + Integer.parseInt(y);
        }
        return y != null && y.matches("\\d{4}") ? Integer.parseInt(y) : -1;
    }

    public static class Builder {
        private final Environment environment;

        public Builder(Context context, Environment environment) {
            this.environment = environment;
        }

        public AcceptSDKApiClient build() {
            return new AcceptSDKApiClient(this);
        }
    }
}
