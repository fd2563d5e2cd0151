package com.kr4.ticketsauce.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kr4.simplenetworking.RetrofitNetworkLoader;
import com.kr4.ticketsauce.model.JsonPrefillSerializer;
import com.kr4.ticketsauce.model.saleorder.Prefill;
import com.kr4.ticketsauce.store.TSASettings;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * Extension of the core RetrofitNetworkLoader to apply the specific implementations for the
 * TicketSauce service
 *
 */
public class TSANetworkLoader extends RetrofitNetworkLoader {

    /**
     * Log tag used by every adapter built here.
     */
    public static final String LOADER_TAG = "TSAAPI";

    /**
     * With NONE, Retrofit logs no requests, so the access_token query parameter added below is
     * never written to the log.
     */
    public final static RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;

    private static RestAdapter defaultGETAPIAdapter;
    private static RestAdapter urlFormPostAdapterWithAccessTokenQuery;
    private static RestAdapter defaultHTTPBodyAPIAdapter;

    /**
     * Builds a new adapter on every call and stores it in defaultGETAPIAdapter. Each call
     * therefore reads the current API URL from TSASettings.
     */
    public static RestAdapter defaultGetAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new AuthInterceptor());
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Accept", "application/json");
                // The token is read from TSAAuthenticateAPI when each request is sent, not when
                // the adapter is built, so a refreshed token is used without rebuilding.
                request.addQueryParam(
                        "access_token",
                        TSAAuthenticateAPI.getInstance().getAccessToken());
            }
        };

        defaultGETAPIAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(TSASettings.getInstance().getApiUrl()) // TS Server URL
                .setRequestInterceptor(requestInterceptor) // Insert Access Token
                .setConverter(new GsonConverter(gson))
                .setLogLevel(logLevel)
                .setLog(new AndroidLog(LOADER_TAG))
                .build();
        return defaultGETAPIAdapter;
    }

    /**
     * Cached adapter for url form posts that also adds the access token as a query parameter.
     *
     * @return The created url form post adapter
     */
    public static RestAdapter urlFormPostAdapterWithAccessTokenQuery() {
        // This client is used only when the adapter is first built. On later calls the cached
        // adapter keeps its original client and this one goes unused.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new AuthInterceptor());
        if (urlFormPostAdapterWithAccessTokenQuery == null) {
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("Accept", "application/json");
                    request.addQueryParam(
                            "access_token",
                            TSAAuthenticateAPI.getInstance().getAccessToken());
                }
            };

            urlFormPostAdapterWithAccessTokenQuery = new RestAdapter.Builder()
                    .setClient(new OkClient(okHttpClient))
                    .setEndpoint(TSASettings.getInstance().getApiUrl())// TS Server URL
                    .setRequestInterceptor(requestInterceptor) // Insert Access Token
                    .setConverter(new GsonConverter(gson))
                    .setLogLevel(logLevel)
                    .setLog(new AndroidLog(LOADER_TAG))
                    .build();
        }
        return urlFormPostAdapterWithAccessTokenQuery;
    }

    /**
     * Builds a new, uncached url form adapter for calculating totals, with a Prefill serializer.
     *
     * @return The created url form post adapter
     */
    public static RestAdapter calculateCallFormAdapter() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new AuthInterceptor());
        GsonBuilder builder = new GsonBuilder();
        // Prefill values go through JsonPrefillSerializer rather than Gson's default reflection.
        builder.registerTypeAdapter(Prefill.class, new JsonPrefillSerializer());

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Content-Type", "application/x-www-form-urlencoded");
            }
        };

        Gson gson = builder.disableHtmlEscaping().create();
        RestAdapter calculateCallAPIAdapter = new RestAdapter.Builder()
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(TSASettings.getInstance().getApiUrl())// TS Server URL
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(requestInterceptor)
                .setLogLevel(logLevel)
                .setLog(new AndroidLog(LOADER_TAG))
                .build();
        return calculateCallAPIAdapter;
    }

    /**
     * Built once and cached. No client is set, so Retrofit chooses its default client, and neither
     * AuthInterceptor nor the access token is applied.
     */
    public static RestAdapter defaultHTTPBodyAdapter() {
        if (defaultHTTPBodyAPIAdapter == null) {
            Gson gson = new GsonBuilder()
                    .disableHtmlEscaping()
                    .create();

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("Accept", "application/json");
                }
            };

            defaultHTTPBodyAPIAdapter = new RestAdapter.Builder()
                    .setEndpoint(TSASettings.getInstance().getApiUrl())// TS Server URL
                    .setRequestInterceptor(requestInterceptor)
                    .setConverter(new GsonConverter(gson))
                    .setLogLevel(logLevel)
                    .setLog(new AndroidLog(LOADER_TAG))
                    .build();
        }
        return defaultHTTPBodyAPIAdapter;
    }

    /**
     * Check the response error's status to see if it indicates an authentication error.
     *
     * @param error RetrofitError to parse.
     * @return true if the response status was a 401.
     */
    public static boolean isAuthenticationFailure(RetrofitError error) {
        // Network or conversion errors carry no response, so they report false here rather than
        // being treated as an authentication failure.
        return error != null && error.getResponse() != null && error.getResponse().getStatus() == 401;
    }

    /**
     * A 401 goes to the listener's onAuthenticationError instead of its failure handler.
     *
     * @return true if the error was an authentication failure and has been handed on.
     */
    protected boolean replyIfAuthenticationFailure(String tag, String requestID, RetrofitError error) {
        if (isAuthenticationFailure(error)) {
            replyToListenersWithAuthenticationError(tag, requestID);
            return true;
        }
        return false;
    }

}
