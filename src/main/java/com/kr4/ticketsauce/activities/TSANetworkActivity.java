/*
 * Handles a network authentication error on any subclass screen by clearing the stored access
 * token and closing the screen.
 */
package com.kr4.ticketsauce.activities;

import com.kr4.simplenetworking.RetrofitNetworkListener;
import com.kr4.ticketsauce.api.TSAAuthenticateAPI;

public abstract class TSANetworkActivity extends TSAActivity implements RetrofitNetworkListener {
    @Override
    public void onAuthenticationError(String requestId) {
        TSAAuthenticateAPI.getInstance().setAccessToken(null);
        finish();
    }
}
