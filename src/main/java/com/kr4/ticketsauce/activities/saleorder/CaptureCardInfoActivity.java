/*
 * Collects a payment card from a card input form or a card reader swipe, attaches it to the
 * current sale order and exchanges it for a payment token through the gateway configured on the
 * selected event. OK calls dismiss(true), which validates the card, stores it on the order, shows
 * the spinner and starts Stripe or Authorize.Net tokenization. Each success callback writes the
 * token into the same card object and finishes with RESULT_CARD_DATA plus a VALID extra. A valid
 * swipe fills the form and runs the same path. Cancel, gateway problems and reader errors finish
 * the screen, some with RESULT_CARD_DATA and no VALID extra.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.cardreader.CardReaderSwipeListener;
import com.kr4.ticketsauce.fragments.TSADialogFragment;
import com.kr4.ticketsauce.model.checkin.TSAPaymentGateway;
import com.kr4.ticketsauce.model.saleorder.TSACreditCardInfo;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.store.TSAEventStore;
import com.kr4.ticketsauce.store.TSASaleOrderStore;
import com.kr4.ticketsauce.store.TSASettings;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import net.authorize.acceptsdk.AcceptSDKApiClient;
import net.authorize.acceptsdk.datamodel.merchant.ClientKeyBasedMerchantAuthentication;
import net.authorize.acceptsdk.datamodel.transaction.CardData;
import net.authorize.acceptsdk.datamodel.transaction.TransactionObject;
import net.authorize.acceptsdk.datamodel.transaction.TransactionType;
import net.authorize.acceptsdk.datamodel.transaction.callbacks.EncryptTransactionCallback;
import net.authorize.acceptsdk.datamodel.transaction.response.EncryptTransactionResponse;
import net.authorize.acceptsdk.datamodel.transaction.response.ErrorTransactionResponse;

public class CaptureCardInfoActivity extends AppCompatActivity
implements CardReaderSwipeListener {

    private String TAG = "CaptureCardInfoActivity";

    private CardInputWidget cardInputWidget;

    /**
     * Every setResult in this screen uses this code, so callers tell success apart by the VALID
     * extra, not by the code.
     */
    private static final int RESULT_CARD_DATA = 9002;

    /**
     * Reader state flags; swiping and readerConnected are cleared by the listener callbacks below.
     */
    private boolean swiping;
    boolean readerConnected;
    private boolean readerError;

    private Button okButton;
    private ProgressBar spinner;

    /**
     * Current order from TSASaleOrderStore, read in onCreate; both typed and swiped cards are
     * stored on it.
     */
    private TSASaleOrder saleOrder;

    public static Intent getIntent(Context context) {
        return new Intent(context, CaptureCardInfoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features can't be requested once content
        // has been set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        this.saleOrder = TSASaleOrderStore.getInstance().getCurrentOrder();

        setContentView(R.layout.activity_capture_card_info);
        cardInputWidget = findViewById(R.id.card_input_widget);

        spinner = findViewById(R.id.spinner);
        okButton = findViewById(R.id.dialogOK);

        Button cancelButton = findViewById(R.id.dialogCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(true);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(false);
            }
        });

        setReadyToSwipeState();
    }

    private void setReadyToSwipeState() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = getCurrentFocus();
        //If no view currently has focus, there is nothing to hide
        if (view == null) {
            return;
        }
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void dismiss(final Boolean confirmed) {
        if (confirmed) {
            // The launching intent is reused as the result intent, so its extras go back with
            // VALID added.
            final Intent intent = getIntent();
            final Card card = cardInputWidget.getCard();

            // A null or invalid card only shows a toast and keeps the screen open for editing.
            if (card != null && card.validateCard()) {
                // The tokenization callbacks below write their token into this same tsaCard
                // object.
                TSACreditCardInfo tsaCard = new TSACreditCardInfo(card);
                saleOrder.setCreditCardInfo(tsaCard);

                // Swaps the OK button for the spinner so the request can't be started twice from
                // the button.
                showLoadingIndicator();

                // The gateway comes from the selected event in TSAEventStore, and its type picks
                // the tokenization path.
                TSAPaymentGateway gw = TSAEventStore.getInstance().getSelectedEvent().getGateway();
                if (gw != null) {
                    switch (gw.getGatewayType()) {
                        case STRIPE: {
                            Log.d("STRIPE_DEBUG", "attempting tokenization");
                            final String stripePublishableKey;

                            // A Stripe token is only requested when the gateway id is present and
                            // non-empty; otherwise the screen closes without setting a result.
                            String extGwId = TSAEventStore.getInstance().getSelectedEvent().getGateway().getId();
                            if (extGwId == null || extGwId.isEmpty()) {
                                Toast.makeText(getApplicationContext(), "Invalid Payment Gateway Info",  Toast.LENGTH_LONG).show();
                                finish();
                                return;
                            }

                            // Stripe uses the gateway's public key as its publishable key.
                            stripePublishableKey = TSAEventStore.getInstance().getSelectedEvent().getGateway().getPublicKey();

                            Stripe stripe = new Stripe(CaptureCardInfoActivity.this, stripePublishableKey);
                            // createToken reports back asynchronously, so both callbacks post to
                            // the UI thread before showing toasts, setting results or finishing.
                            stripe.createToken(card,
                                    new TokenCallback() {
                                        public void onError(Exception error) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.e("STRIPE_DEBUG", "tokenization failed: " + error);
                                                    Toast.makeText(getApplicationContext(), "Unable to generate Stripe token. Please contact support.", Toast.LENGTH_LONG).show();
                                                    // The result is set without an intent, so no VALID
                                                    // extra reaches the caller.
                                                    setResult(RESULT_CARD_DATA);
                                                    finish();
                                                }
                                            });

                                        }

                                        public void onSuccess(final Token token) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.d("STRIPE_DEBUG", "tokenization ok");
                                                    tsaCard.setToken(token.getId());
                                                    intent.putExtra("VALID", true);
                                                    setResult(RESULT_CARD_DATA, intent);
                                                    finish();
                                                }
                                            });

                                        }
                                    });
                            break;
                        }
                        case AUTHNET: {
                            // Any env other than "live" (case ignored) uses the sandbox
                            // environment.
                            AcceptSDKApiClient.Environment environment = TSASettings.getInstance().getEnv().equalsIgnoreCase("live") ?
                                    AcceptSDKApiClient.Environment.PRODUCTION : AcceptSDKApiClient.Environment.SANDBOX;

                            // The API login id comes from getPublicKey and the client key from
                            // getAuthNetPublicKey; if either is null, no request is made.
                            String apiLoginId = gw.getPublicKey();
                            String clientKey = gw.getAuthNetPublicKey();

                            if (apiLoginId != null && clientKey != null) {
                                AcceptSDKApiClient apiClient = new AcceptSDKApiClient
                                        .Builder(getActivity(), environment)
                                        .build();

                                // Only number and expiry go into the card data to be encrypted;
                                // the CVC is not included.
                                CardData cardData = new CardData.Builder(tsaCard.getCardNumber(),
                                        tsaCard.getExpMonth(),
                                        tsaCard.getExpYear())
                                        .build();

                                ClientKeyBasedMerchantAuthentication merchantAuthentication = ClientKeyBasedMerchantAuthentication
                                        .createMerchantAuthentication(apiLoginId, clientKey);

                                // SDK_TRANSACTION_ENCRYPTION asks the Accept SDK for encrypted
                                // opaque card data rather than a charge.
                                TransactionObject transactionObject = TransactionObject
                                        .createTransactionObject(TransactionType.SDK_TRANSACTION_ENCRYPTION)
                                        .cardData(cardData)
                                        .merchantAuthentication(merchantAuthentication)
                                        .build();

                                apiClient.getTokenWithRequest(transactionObject, new EncryptTransactionCallback() {
                                    @Override
                                    public void onErrorReceived(ErrorTransactionResponse errorResponse) {
                                        // This path finishes without setResult, so the caller gets
                                        // the default canceled result.
                                        Log.e(TAG, "Authnet tokenization error: " + errorResponse.getFirstErrorMessage().getMessageText());
                                        Toast.makeText(getActivity(), errorResponse.getFirstErrorMessage().getMessageText(), Toast.LENGTH_LONG).show();
                                        finish();
                                    }

                                    @Override
                                    public void onEncryptionFinished(EncryptTransactionResponse encryptionResponse) {
                                        Log.d(TAG, "Authnet tokenization ok.");

                                        // The Authorize.Net token is a data value and descriptor
                                        // pair, and both are kept on the card.
                                        tsaCard.setToken(encryptionResponse.getDataValue(),
                                                         encryptionResponse.getDataDescriptor());
                                        intent.putExtra("VALID", true);
                                        setResult(RESULT_CARD_DATA, intent);
                                        finish();
                                    }
                                });
                            }
                            break;
                        }
                        default: {
                            // Gateway types other than Stripe and Authorize.Net close the screen
                            // without a result.
                            Log.e(TAG, "Gateway type not implemented: " + gw.getGatewayType().name());
                            finish();
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "Unable to get gateway.");
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.INVALID_CARD_DATA), Toast.LENGTH_LONG).show();
            }
        } else {
            // Cancel returns the result code with no intent, so no VALID extra is sent.
            setResult(RESULT_CARD_DATA);
            finish();
        }

    }

    private void hideLoadingIndicator() {
        spinner.setVisibility(View.GONE);
        okButton.setVisibility(View.VISIBLE);
    }

    private void showLoadingIndicator() {
        okButton.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void cardSwiped(TSACreditCardInfo creditCardInfo) {

        // Cleared first, so the swipe counts as over on both the valid and the invalid path.
        swiping = false;
        // The swiped card is stored on the order even when null or invalid; on the valid path
        // dismiss(true) later replaces it with the card built from the form.
        saleOrder.setCreditCardInfo(creditCardInfo);

        if (creditCardInfo != null && creditCardInfo.isValid()) {
            Log.d(TAG, "cardSwiped: " + creditCardInfo.toString());
            cardInputWidget.setCardNumber(creditCardInfo.getCardNumber());
            // Integer.parseInt throws NumberFormatException if the swiped month or year is not a
            // plain integer.
            cardInputWidget.setExpiryDate(Integer.parseInt(creditCardInfo.getExpMonth()), Integer.parseInt(creditCardInfo.getExpYear()));
            // Fills the CVC field, which a swipe does not supply, so getCard can return a complete
            // card for dismiss(true).
            cardInputWidget.setCvcCode("000");

            dismiss(true);
        } else {
            // The dialog button takes no action, so after it closes the screen stays open for
            // manual entry.
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            };

            TSADialogFragment dialogFragment = new TSADialogFragment(
                        "Card Validation",
                        "The swiped card information did not pass validation checks, you may still submit this card but it may not be accepted",
                        clickListener,
                        null);

            dialogFragment.show(getSupportFragmentManager(), "ErrorDialogFragment");
        }
    }

    @Override
    public void swipeTimedOut() {
        // A timeout, like a swipe error, closes the screen without setting a result.
        swiping = false;
        Toast.makeText(getApplicationContext(), "Swipe timed out", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void readerNotInitializedError() {
        Toast.makeText(getApplicationContext(), "Card reader not initialized", Toast.LENGTH_LONG).show();
        readerConnected = false;
        finish();
    }

    @Override
    public void readerConnected() {
        // Connection changes only reset the ready state and notify the user; no swipe is started
        // here.
        setReadyToSwipeState();
        Toast.makeText(getApplicationContext(), "Unimag Reader Connected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void readerDisconnected() {
        setReadyToSwipeState();
        Toast.makeText(getApplicationContext(), "Unimag Reader Disconnected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void swipeError(String errorMessage) {
        // The reader's message is shown as given before the screen closes without a result.
        swiping = false;
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Gives the anonymous callbacks and the Accept SDK builder this activity as a Context, since
     * inside a callback this refers to the callback.
     */
    private Context getActivity() {
        return this;
    }
}
