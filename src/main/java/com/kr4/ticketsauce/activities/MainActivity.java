/*
 * Signs the user in from the username and password fields, loads the event list, and opens
 * EventListActivity only after both requests succeed. The two requests are chained: the event list
 * request is made inside the authentication success callback, so it never runs after a failed
 * sign-in. A failure of either request goes to showError, which hides the progress bar and shows
 * the reason in errorText.
 */
package com.kr4.ticketsauce.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kr4.simplenetworking.RetrofitNetworkLoader;
import com.kr4.ticketsauce.R;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;
import com.kr4.ticketsauce.api.TSAEventDataApi;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAEvent;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher screen: signs in, loads the event list and opens EventListActivity. Logging out of the
 * event list, or an authentication failure further on, returns here.
 */
public class MainActivity extends TSAActivity implements View.OnClickListener {

    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.errorText);
        findViewById(R.id.signInButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The old error is cleared and progress is shown before the request. The progress bar
        // stays visible until one of the callbacks hides it, so every path out of the chain must
        // hide it.
        hideKeyboard();
        errorText.setText("");
        progressBar.setVisibility(View.VISIBLE);
        TSAAuthenticateAPI.getInstance().authenticate(usernameField.getText().toString(), passwordField.getText().toString(), new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> result, Response response) {
                // Runs only once authentication has succeeded; the authentication result map
                // itself is not read here.
                TSAEventDataApi.getInstance().loadEventList(new Callback<TSAApiResponse<List<TSAEvent>>>() {
                    @Override
                    public void success(TSAApiResponse<List<TSAEvent>> events, Response response) {
                        progressBar.setVisibility(View.GONE);
                        // The loaded events are not passed along; EventListActivity is started
                        // with a plain intent and no extras.
                        startActivity(new Intent(MainActivity.this, EventListActivity.class));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                showError(error);
            }
        });
    }

    private void showError(RetrofitError error) {
        progressBar.setVisibility(View.GONE);
        // When no error map comes back, or the map has no error_description key, the Retrofit
        // error's own message fills the sign_in_failed format argument instead.
        Map errorMap = RetrofitNetworkLoader.getErrorMapFromRetrofitError(error);
        Object message = errorMap != null ? errorMap.get("error_description") : null;
        errorText.setText(getString(R.string.sign_in_failed, message != null ? message : error.getMessage()));
    }
}
