/*
 * Keeps the process-wide login state: the credentials, the access and refresh tokens and an expiry
 * time. The tokens come from posting a password grant to /token/trusted through a newly built
 * Retrofit adapter. authenticate stores the credentials and calls reauthenticate, whose success
 * handler saves the username, password and access token through TSAKeystoreHelper and sets
 * expireTime. reauthenticateIfNeeded reports false when the token is present and unexpired;
 * otherwise it logs in again with the credentials read back from the keystore helper and reports
 * true. Because expireTime starts at 0, isAuthenticated stays false until the first successful
 * login.
 */
package com.kr4.ticketsauce.api;

import android.util.Log;

import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kr4.ticketsauce.TSAApplication;
import com.kr4.ticketsauce.store.TSASettings;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class TSAAuthenticateAPI extends TSANetworkLoader {
    private RestAdapter authenticateAdapter;
    /**
     * Epoch milliseconds after which the access token counts as expired; it is 0 until a login
     * succeeds.
     */
    private long expireTime;

    private String username;
    private String password;
    private String accessToken;
    private String refreshToken;

    public static final String TAG = "AUTH";

    public final static long ONE_HOUR_IN_MILLISECONDS = 3600000L;
    public final static long EIGHT_HOURS_IN_MILLISECONDS = ONE_HOUR_IN_MILLISECONDS * 8L;

    private static TSAAuthenticateAPI instance;
    /**
     * The instance is created on the first call and shared by every later caller.
     */
    public static TSAAuthenticateAPI getInstance() {
        if (instance == null) {
            instance = new TSAAuthenticateAPI();
        }
        return instance;
    }

    public void authenticate(String username, String password, final Callback<Map<String, Object>> callback) {
        // Both fields are overwritten before the login runs, and they keep the new values even if
        // the login fails.
        this.username = username;
        this.password = password;

        reauthenticate(callback);
    }

    public void reauthenticate(final Callback<Map<String, Object>> callback) {
        // Fails through the callback at once, without a network call.
        if (username == null || password == null) {
            // Error -- not set
            callback.failure(RetrofitError.unexpectedError(TSASettings.getInstance().getApiUrl(), new Exception("Username or password are not set")));
            return;
        }

        Map<String, String> fields = new HashMap<>();

        // A password grant: the client id and secret come from TSASettings, and the user's
        // credentials come from the fields set above.
        fields.put("grant_type", "password");
        fields.put("client_id", TSASettings.getInstance().getClientId());
        fields.put("client_secret", TSASettings.getInstance().getSecret());
        fields.put("username", username);
        fields.put("password", password);



        getAuthenticationAPI().login(fields, new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> stringObjectMap, Response response) {
                // A response counts as a login only when it contains access_token; otherwise the
                // caller gets the invalid-combination failure, and the previous token and expiry
                // are left as they were.
                if (stringObjectMap != null && stringObjectMap.containsKey("access_token")) {
                    // These read the instance fields when the response arrives, not the values
                    // passed to the call.
                    securelySetUsername(username);
                    securelySetPassword(password);
                    accessToken = (String)stringObjectMap.get("access_token");
                    refreshToken = (String)stringObjectMap.get("refresh_token");
                    securelySetAccessToken(accessToken);

                    //Set expire time
                    Double expiresInSeconds = (Double)stringObjectMap.get("expires_in");
                    // Gson parses JSON numbers in an Object map as Double. For example, expires_in
                    // 7200 gives now + 7,200,000 ms; any fractional seconds are dropped by
                    // intValue.
                    if(expiresInSeconds != null) {
                        expireTime = System.currentTimeMillis() + (expiresInSeconds.intValue() * 1000);
                    } else {
                        // try setting the expire time to 8 hours which is really long
                        expireTime = System.currentTimeMillis() + EIGHT_HOURS_IN_MILLISECONDS;
                    }

                    callback.success(stringObjectMap, response);
                } else {
                    callback.failure(RetrofitError.unexpectedError("TSAAuth", new Exception("Invalid email/password combination")));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public TSAAuthenticateAPI.ITSAAuthenticate getAuthenticationAPI() {
        return getAuthenticationAdapter().create(TSAAuthenticateAPI.ITSAAuthenticate.class);
    }

    /**
     * Returns a RestAdapter for unauthenticated data access
     */
    public RestAdapter getAuthenticationAdapter() {
        // A new adapter is built on every call, so a changed API URL in TSASettings applies to the
        // next login.
        authenticateAdapter = null;
        Gson gson = new GsonBuilder().create();
        //@formatter:off
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                // Only the Accept header is added; no token goes on these requests.
                request.addHeader("Accept", "application/json");
            }
        };
        authenticateAdapter = new RestAdapter.Builder()
                .setEndpoint(TSASettings.getInstance().getApiUrl())
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setLog(new AndroidLog(LOADER_TAG))
                .build();
        //@formatter:on
        return authenticateAdapter;
    }

    public void securelySetUsername(String username) {
        // A new TSAKeystoreHelper is made on each call; these helpers are the only persistence for
        // the credentials and the token.
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        keystoreHelper.setUsername(username);
    }

    private void securelySetPassword(String password) {
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        keystoreHelper.setPassword(password);
    }

    private void securelySetAccessToken(String accessToken) {
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        Log.d(TAG, "current at updated");
        keystoreHelper.setAccessToken(accessToken);
    }

    public String getCachedUsername() {
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        return keystoreHelper.getUsername();
    }

    public String getCachedPassword() {
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        return keystoreHelper.getPassword();
    }

    public String getCachedAccessToken() {
        TSAKeystoreHelper keystoreHelper = new TSAKeystoreHelper(TSAApplication.getContext());
        return keystoreHelper.getAccessToken();
    }

    public interface ITSAAuthenticate {
        @FormUrlEncoded
        @POST("/token/trusted")
        void login(@FieldMap Map<String, String> fields, Callback<Map<String, Object>> cb);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean isExpired() {
        // Strictly greater, so the token still counts as valid at exactly expireTime.
        return System.currentTimeMillis() > expireTime;
    }

    public boolean isAuthenticated() {

        return accessToken != null && !isExpired();
    }

    /**
     * Only the token is cleared; expireTime is kept, but isAuthenticated is false either way.
     */
    public void resetAuthentication() {
        accessToken = null;
    }

    public boolean needToReauthenticate() {
        // True within the last hour before expiry. Example: with expireTime at now + 30 minutes,
        // now + 60 minutes is later, so it returns true; with the eight-hour fallback it turns
        // true after seven hours.
        return (System.currentTimeMillis() + TSAAuthenticateAPI.ONE_HOUR_IN_MILLISECONDS) > expireTime;
    }

    public void reauthenticateIfNeeded(final Callback<Boolean> callback) {
        if (isAuthenticated() == false)
        {
            Bugfender.e(TAG, "Authentication lost or expired.");

            // check if we have credentials to reauth with.  if we don't it's not likely we can reauth now.
            if (canReauth()) {
                Bugfender.i(TAG, "attempting reauth.");
                // authenticate replaces the in-memory username and password with the cached ones
                // before logging in.
                authenticate(getCachedUsername(), getCachedPassword(), new Callback<Map<String, Object>>() {
                    @Override
                    public void success(Map<String, Object> stringObjectMap, Response response) {
                        // reauth worked fine.
                        Bugfender.i(TAG, "Re-auth ok.");
                        // true tells the caller a new access token was issued, so any URL carrying
                        // the old token must be rebuilt.
                        callback.success(true, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        callback.failure(error);
                    }
                });
            } else {
                // Without cached credentials, no login is tried and the caller gets a failure.
                callback.failure(RetrofitError.unexpectedError("", new Exception("Cannot reauth.")));
            }
        } else {
            // no need to do anything!
            callback.success(false, null);
        }
    }

    private boolean canReauth() {
        // Only null blocks a reauth; empty cached strings still lead to a login attempt.
        return getCachedUsername() != null && getCachedPassword() != null;
    }
}
