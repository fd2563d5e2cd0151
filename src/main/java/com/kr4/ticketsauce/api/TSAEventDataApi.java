/*
 * Loads the data that sets up check-in: the user's check-in events, an event's activities, an
 * activity's instances, a redeemed-ticket status summary, and partner and organization details.
 * Events, activities and instances each have two load methods. The tag form records a request id
 * as in progress and answers that tag's listeners. The callback form hands the result to a
 * Retrofit Callback the caller supplies. Both forms save events, activities and instances into
 * TSAEventStore before anyone is told, so a listener or callback can read the store at once.
 * queryOrganizationData also attaches the payment gateway to the store's selected event.
 */
package com.kr4.ticketsauce.api;

import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAActivitiesResponse;
import com.kr4.ticketsauce.model.checkin.TSAEvent;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAEventStatus;
import com.kr4.ticketsauce.model.checkin.TSAOrganizationDataWrapper;
import com.kr4.ticketsauce.model.checkin.TSAPartnerDataWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class TSAEventDataApi extends TSANetworkLoader {
    /**
     * Request ids under which each tag-based reply is sent.
     */
    public static final String REQUEST_ID_LOAD_EVENTS = "REQUEST_ID_LOAD_EVENTS";
    public static final String REQUEST_ID_LOAD_EVENT_ACTIVITIES = "REQUEST_ID_LOAD_EVENT_ACTIVITIES";
    public static final String REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES = "REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES";
    public static final String REQUEST_ID_QUERY_EVENT_INSTANCES = "REQUEST_ID_QUERY_EVENT_INSTANCES";
    public static final String REQUEST_ID_QUERY_EVENT_STATUS = "REQUEST_ID_QUERY_EVENT_STATUS";
    public static final String REQUEST_ID_QUERY_ORG_DATA = "REQUEST_ID_QUERY_ORG_DATA";
    public static final String REQUEST_ID_QUERY_PARTNER_DATA = "REQUEST_ID_QUERY_PARTNER_DATA";
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * obtain the loader.
     */
    private static TSAEventDataApi instance;

    public static TSAEventDataApi getInstance() {
        if (instance == null) {
            instance = new TSAEventDataApi();
        }

        return instance;
    }

    /**
     * Stores the event list, then replies to the tag's listeners with the same list.
     */
    public void loadEventList(final String tag) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOAD_EVENTS);
        getEventAPI().loadEvents(new Callback<TSAApiResponse<List<TSAEvent>>>() {
            @Override
            public void success(TSAApiResponse<List<TSAEvent>> res, Response response) {
                TSAEventStore.getInstance().setEventList(res.getData());
                replyToListeners(tag, REQUEST_ID_LOAD_EVENTS, res.getData());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOAD_EVENTS, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOAD_EVENTS, retrofitError.getMessage());
            }
        });
    }

    /**
     * Skips the in-progress marking and the authentication-failure handling; errors reach the
     * caller's callback unchanged.
     */
    public void loadEventList(final Callback<TSAApiResponse<List<TSAEvent>>> callback) {
        getEventAPI().loadEvents(new Callback<TSAApiResponse<List<TSAEvent>>>() {
            @Override
            public void success(TSAApiResponse<List<TSAEvent>> res, Response response) {
                TSAEventStore.getInstance().setEventList(res.getData());
                callback.success(res, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Sends skip_instances as 0. It stores and replies with only the activities list, not the
     * wrapper around it.
     */
    public void loadEventActivityList(final String tag, String eventId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOAD_EVENT_ACTIVITIES);
        getEventAPI().loadEventActivities(eventId, 0, new Callback<TSAApiResponse<TSAActivitiesResponse>>() {
            @Override
            public void success(TSAApiResponse<TSAActivitiesResponse> res, Response response) {
                // When data is null, listeners receive a "No Data" error for this request id.
                if (res.getData() != null) {
                    TSAEventStore.getInstance().setEventActivityList(res.getData().getActivities());
                    replyToListeners(tag, REQUEST_ID_LOAD_EVENT_ACTIVITIES, res.getData().getActivities());
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOAD_EVENT_ACTIVITIES, "No Data");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOAD_EVENT_ACTIVITIES, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOAD_EVENT_ACTIVITIES, retrofitError.getMessage());
            }
        });
    }

    /**
     * The caller's callback receives the whole response wrapper. Null data becomes a RetrofitError
     * built from the response URL, so the caller handles it as a failure.
     */
    public void loadEventActivityList(final String eventId, final Callback<TSAApiResponse<TSAActivitiesResponse>> callback) {
        getEventAPI().loadEventActivities(eventId, 0, new Callback<TSAApiResponse<TSAActivitiesResponse>>() {
            @Override
            public void success(TSAApiResponse<TSAActivitiesResponse> res, Response response) {
                // When data is null, the caller's callback gets a "No Data" failure.
                if (res.getData() != null) {
                    TSAEventStore.getInstance().setEventActivityList(res.getData().getActivities());
                    callback.success(res, response);
                } else {
                    callback.failure(RetrofitError.unexpectedError(response.getUrl(), new Exception("No Data")));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Stores the instances returned for the activity, then replies to the tag's listeners with
     * that same list.
     */
    public void loadEventActivityInstanceList(final String tag, String activityId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES);
        getEventAPI().loadEventActivityInstances(activityId, new Callback<TSAApiResponse<List<TSAEventActivityInstance>>>() {
            @Override
            public void success(TSAApiResponse<List<TSAEventActivityInstance>> res, Response response) {
                TSAEventStore.getInstance().setEventActivityInstanceList(res.getData());
                replyToListeners(tag, REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES, res.getData());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOAD_EVENT_ACTIVITY_INSTANCES, retrofitError.getMessage());
            }
        });
    }

    /**
     * Callback form of loadEventActivityInstanceList: the store is updated first, and errors are
     * forwarded unchanged.
     */
    public void loadEventActivityInstanceList(final String activityId, final Callback<TSAApiResponse<List<TSAEventActivityInstance>>> callback) {
        getEventAPI().loadEventActivityInstances(activityId, new Callback<TSAApiResponse<List<TSAEventActivityInstance>>>() {
            @Override
            public void success(TSAApiResponse<List<TSAEventActivityInstance>> res, Response response) {
                TSAEventStore.getInstance().setEventActivityInstanceList(res.getData());
                callback.success(res, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Replies with the status data as returned and does not touch TSAEventStore.
     */
    public void queryEventStatus(final String tag, String eventId, String activityId, String activityInstanceId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_QUERY_EVENT_STATUS);
        getEventAPI().loadEventStatus(eventId, activityId, activityInstanceId, new Callback<TSAApiResponse<TSAEventStatus>>() {
            @Override
            public void success(TSAApiResponse<TSAEventStatus> res, Response response) {
                replyToListeners(tag, REQUEST_ID_QUERY_EVENT_STATUS, res.getData());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_QUERY_EVENT_STATUS, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_QUERY_EVENT_STATUS, retrofitError.getMessage());
            }
        });
    }


    /**
     * Null data is reported to the tag's listeners as a "No Data" error rather than as a reply.
     */
    public void queryPartnerData(final String tag, String partnerId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_QUERY_PARTNER_DATA);
        getEventAPI().loadPartnerDetails(partnerId, new Callback<TSAApiResponse<TSAPartnerDataWrapper>>() {
            @Override
            public void success(TSAApiResponse<TSAPartnerDataWrapper> res, Response response) {
                if (res.getData() != null) {
                    replyToListeners(tag, REQUEST_ID_QUERY_PARTNER_DATA, res.getData());
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_QUERY_PARTNER_DATA, "No Data");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_QUERY_PARTNER_DATA, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_QUERY_PARTNER_DATA, retrofitError.getMessage());
            }
        });
    }

    /**
     * The gateway is changed only when the data, Organization and PaymentGateway are all present.
     * setGatewayType runs first, then the gateway is attached to the selected event. The reply
     * goes out in every success case, even when the data is null.
     */
    public void queryOrganizationData(final String tag, String organizationId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_QUERY_ORG_DATA);
        getEventAPI().loadOrganizationDetails(organizationId, new Callback<TSAApiResponse<TSAOrganizationDataWrapper>>() {
            @Override
            public void success(TSAApiResponse<TSAOrganizationDataWrapper> res, Response response) {
                if (res.getData() != null && res.getData().Organization != null && res.getData().PaymentGateway != null) {
                    res.getData().PaymentGateway.setGatewayType();
                    // Requires a selected event in the store.
                    TSAEventStore.getInstance().getSelectedEvent().setGateway(res.getData().PaymentGateway);
                }
                replyToListeners(tag, REQUEST_ID_QUERY_ORG_DATA, res.getData());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_QUERY_ORG_DATA, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_QUERY_ORG_DATA, retrofitError.getMessage());
            }
        });
    }

    /**
     * Builds a new proxy from the default GET adapter on each call; every request in this class
     * goes through it.
     */
    public ITSAEventList getEventAPI() {
        return defaultGetAdapter().create(ITSAEventList.class);
    }

    private TSAEventDataApi() {

    }

    /**
     * Retrofit endpoints, each answered through a callback of TSAApiResponse wrapping the expected
     * model.
     */
    public interface ITSAEventList {
        @GET("/users/checkin_events.json")
        void loadEvents(Callback<TSAApiResponse<List<TSAEvent>>> response);
        @GET("/events/activities.json")
        void loadEventActivities(@Query("event_id") String eventId, @Query("skip_instances") Integer skipInstances, Callback<TSAApiResponse<TSAActivitiesResponse>> response);

        @GET("/activities/instances.json")
        void loadEventActivityInstances(@Query("activity_id") String activityId, Callback<TSAApiResponse<List<TSAEventActivityInstance>>> response);
        @GET("/tickets/redeemed.json")
        void loadEventStatus(@Query("event_id") String eventId, @Query("activity_id") String activityId, @Query("activity_instance_id") String activityInstanceId, Callback<TSAApiResponse<TSAEventStatus>> response);

        @GET("/partners/details.json")
        void loadPartnerDetails(@Query("id") String partnerId, Callback<TSAApiResponse<TSAPartnerDataWrapper>> response);

        @GET("/organizations/details.json")
        void loadOrganizationDetails(@Query("id") String organizationId, Callback<TSAApiResponse<TSAOrganizationDataWrapper>> response);
    }
}
