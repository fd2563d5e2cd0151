package com.kr4.ticketsauce.api;

import com.bugfender.sdk.Bugfender;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;

/**
 * Before each request, runs reauthentication if it is needed. When a new token was issued, the
 * request is rebuilt with that token in its URL.
 */
public class AuthInterceptor implements Interceptor {
    private static final String TAG = "INTERCEPTOR";
    @Override
    public Response intercept(final Chain chain) throws IOException {
        // Each request waits for its own outcome, never for one left by an earlier request.
        final AtomicReference<Request> finalRequest = new AtomicReference<>();

        TSAAuthenticateAPI.getInstance().reauthenticateIfNeeded(new Callback<Boolean>() {
            @Override
            public void success(Boolean reauthenticated, retrofit.client.Response response) {
                Request request = chain.request();

                if (reauthenticated) {
                    // Swap the stale access token in the URL for the freshly issued one
                    String newAccessToken = TSAAuthenticateAPI.getInstance().getAccessToken();
                    // Replaces exactly the 40 characters that follow access_token= in the URL.
                    // Headers, method and body are copied unchanged.
                    String newUrl = request.urlString().replaceAll("access_token=.{40}", "access_token=" + newAccessToken);
                    finalRequest.set(new Request.Builder().headers(request.headers()).method(request.method(), request.body()).url(newUrl).build());
                } else {
                    finalRequest.set(request);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Bugfender.e(TAG, "Failed to reauthenticate.");
                finalRequest.set(chain.request());

            }
        });

        // Blocks the calling thread until one of the callbacks sets finalRequest.
        while(finalRequest.get() == null) {
            // Wait for the reauthenticateIfNeeded callback to complete!
        }

        return chain.proceed(finalRequest.get());
    }
}
