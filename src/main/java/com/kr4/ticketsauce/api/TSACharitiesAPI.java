/*
 * Fetches the charities for an event and delivers them to the listeners registered under a tag,
 * using the request-tracking and reply helpers of TSANetworkLoader. getEventCharities marks the
 * request as in progress, calls the Retrofit interface and unwraps each data wrapper into a
 * TSACharity. A non-empty result is also stored on the selected event in TSAEventStore before the
 * reply is sent. On failure, an authentication error is answered by the base class; any other
 * error is sent to the listeners as its message.
 */
package com.kr4.ticketsauce.api;

import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.saleorder.TSACharity;
import com.kr4.ticketsauce.model.saleorder.TSACharityDataWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class TSACharitiesAPI extends TSANetworkLoader {
    private static TSACharitiesAPI instance;
    public static TSACharitiesAPI getInstance() {
        if (instance == null) {
            instance = new TSACharitiesAPI();
        }
        return instance;
    }
    /**
     * The constructor is private, so getInstance is the only way to obtain the shared instance.
     */
    private TSACharitiesAPI() {

    }

    public final static String REQUEST_ID_GET_CHARITIES = "REQUEST_ID_GET_CHARITIES";

    public void getEventCharities(final String tag, String eventId) {

        // The request is marked in progress under the tag before the call, so replies can be
        // matched to it.
        setInProgressRequestIDForTag(tag, REQUEST_ID_GET_CHARITIES);

        getCharitiesAPI().getCharities(eventId, new Callback<TSAApiResponse<List<TSACharityDataWrapper>>>() {
            @Override
            public void success(TSAApiResponse<List<TSACharityDataWrapper>> res, Response response) {
                // When the data is null or empty, listeners receive an empty list.
                if (res.getData() != null && res.getData().size() > 0) {
                    List<TSACharity> charities = new ArrayList<TSACharity>();
                    for (TSACharityDataWrapper dataWrapper : res.getData()) {
                        charities.add(dataWrapper.getCharity());
                    }
                    // The selected event's list is replaced only for a non-empty result; an empty
                    // result leaves whatever it held before.
                    TSAEventStore.getInstance().getSelectedEvent().setCharities(charities);
                    replyToListeners(tag, REQUEST_ID_GET_CHARITIES, charities);
                } else {
                    replyToListeners(tag, REQUEST_ID_GET_CHARITIES, new ArrayList<TSACharity>());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // When this returns true, the authentication failure has already been replied to,
                // so no second error reply is sent.
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_GET_CHARITIES, error)) return;
                replyToListenersWithError(tag, REQUEST_ID_GET_CHARITIES, error.getLocalizedMessage());
            }
        });


    }

    public interface ITSACharitiesAPI {
        /**
         * The event id is sent as the event_id query parameter.
         */
        @GET("/events/charities.json")
        void getCharities(@Query("event_id") String eventId, Callback<TSAApiResponse<List<TSACharityDataWrapper>>> callback);
    }

    public ITSACharitiesAPI getCharitiesAPI() {
        return defaultGetAdapter().create(ITSACharitiesAPI.class);
    }
}
