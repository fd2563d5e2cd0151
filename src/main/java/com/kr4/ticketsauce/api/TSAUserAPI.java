package com.kr4.ticketsauce.api;

import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.user.UserEventPermission;
import com.kr4.ticketsauce.store.TSAUserStore;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Local Java Proxy class that handles communication with the TicketSauce User API
 */
public class TSAUserAPI extends TSANetworkLoader {

    /**
     * Lazily created. All callers share one instance.
     */
    public static final String REQUEST_GET_USER_PERMISSIONS = "REQUEST_USER_PERM";

    private static TSAUserAPI instance;

    public static TSAUserAPI getInstance() {
        if (instance == null) {
            instance = new TSAUserAPI();
        }
        return instance;
    }

    /*
    * C U S T O M   M E T H O D S
    */
    private TSAUserAPI() {}

    /**
     * On success the permissions are stored in TSAUserStore before listeners are notified, so a
     * listener reading the store sees the new values.
     */
    public void queryUserPermissions(final String calleeTag, String eventId) {
        setInProgressRequestIDForTag(calleeTag, REQUEST_GET_USER_PERMISSIONS);

        getUserAPI().getUserPermissions(eventId, new Callback<TSAApiResponse<UserEventPermission>>() {
            @Override
            public void success(TSAApiResponse<UserEventPermission> userEventPermissionTSAApiResponse, Response response) {
                // A missing data payload is reported as an error, and any previously stored
                // permissions are left as they were.
                if (userEventPermissionTSAApiResponse.getData() != null){
                    TSAUserStore.getInstance().setPermissions(userEventPermissionTSAApiResponse.getData());
                    replyToListeners(calleeTag, REQUEST_GET_USER_PERMISSIONS, userEventPermissionTSAApiResponse.getData());
                } else {
                    replyToListenersWithError(calleeTag, REQUEST_GET_USER_PERMISSIONS, "No Data");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (replyIfAuthenticationFailure(calleeTag, REQUEST_GET_USER_PERMISSIONS, error)) return;
                replyToListenersWithError(calleeTag, REQUEST_GET_USER_PERMISSIONS, error.getMessage());
            }
        });

    }

    /*
     * R E T R O F I T   M E T H O D S
    */

    public UserPermissionRequest getUserAPI() {
        // The GET adapter adds the access_token query parameter and the JSON Accept header to this
        // request.
        return defaultGetAdapter().create(UserPermissionRequest.class);
    }

    /*
     * R E T R O F I T   E N D P O I N T S
    */

    public interface UserPermissionRequest {

        @GET("/users/event_permissions.json")
        void getUserPermissions(@Query("event_id") String event_id, Callback<TSAApiResponse<UserEventPermission>> userEventPermissionTSAApiResponseCallback);
    }

}
