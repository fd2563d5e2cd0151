/*
 * Reads a donation amount from a text field and reports the outcome through the result code:
 * RESULT_NO_INPUT for cancel, empty, unparsable or zero input, and RESULT_WITH_INPUT otherwise.
 * The charity name passed through getIntent becomes the header title, and "Charity" is used when
 * it is missing.
 */
package com.kr4.ticketsauce.activities.saleorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.views.HeaderView;

import java.math.BigDecimal;

/**
 * Asks for a donation amount. A non-zero amount returns RESULT_WITH_INPUT with a BigDecimal under
 * ADDED_VALUE.
 */
public class CharityInputActivity extends Activity {

    /**
     * Both result codes are private, so outside this class they can only be matched by their
     * numeric values; the ADDED_VALUE key is public.
     */
    private static final int RESULT_NO_INPUT = 9101;
    private static final int RESULT_WITH_INPUT = 9102;
    private static final String CHARITY_NAME = "CHARITY_NAME";
    public static final String ADDED_VALUE = "ADDED_VALUE";

    private EditText donationInput;
    private HeaderView headerView;

    private String TAG = "CharityDonationInputActivity";

    /**
     * The name travels as an extra under CHARITY_NAME and is read back in onCreate.
     */
    public static Intent getIntent(Context context, String charityName) {
        Intent intent = new Intent(context, CharityInputActivity.class);
        intent.putExtra(CHARITY_NAME, charityName);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charity_input);
        donationInput = findViewById(R.id.donation_input);
        headerView = findViewById(R.id.headerView);

        Button ok = findViewById(R.id.charity_ok);
        Button cancel = findViewById(R.id.charity_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(true);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss(false);
            }
        });

        Bundle extras = getIntent().getExtras();
        // Expects the activity to have been started with an extras bundle, as getIntent(Context,
        // String) provides.
        String charityName = extras.getString(CHARITY_NAME);
        if (charityName == null) {
            charityName = "Charity";
        }
        headerView.setTitle(charityName);
    }

    private void dismiss(Boolean confirmed) {
        if (confirmed) {
            String charityInput = donationInput.getText().toString();
            // Empty input is reported as RESULT_NO_INPUT.
            if (charityInput.equals("")) {
                // user provided no amount
                setResult(RESULT_NO_INPUT);
                finish();
            } else {
                // user provided charity amount
                BigDecimal charityAddedAmount;
                try {
                    // ROUND_DOWN truncates toward zero, so "-1.239" becomes -1.23, which is
                    // non-zero and is returned as RESULT_WITH_INPUT.
                    charityAddedAmount = new BigDecimal(charityInput).setScale(2, BigDecimal.ROUND_DOWN);
                } catch (NumberFormatException e) {
                    // Unparsable text becomes zero here rather than raising an error.
                    charityAddedAmount = BigDecimal.ZERO;
                }
                // The amount is truncated to 2 decimals, so "5.679" becomes 5.67 and "0.004"
                // becomes 0.00. compareTo ignores scale, so 0.00 equals 0.0 and counts as no
                // input, as does text that is no number, such as a lone "." or "-".
                if (charityAddedAmount.compareTo(new BigDecimal("0.0")) == 0) {
                    setResult(RESULT_NO_INPUT);
                    finish();
                } else {
                    // The launching intent is reused, so its CHARITY_NAME extra goes back
                    // alongside ADDED_VALUE.
                    Intent intent = getIntent();
                    intent.putExtra(ADDED_VALUE, charityAddedAmount);
                    setResult(RESULT_WITH_INPUT, intent);
                    finish();
                }
            }
        } else {
            // user cancelled the charity amount
            setResult(RESULT_NO_INPUT);
            finish();
        }
    }
}
