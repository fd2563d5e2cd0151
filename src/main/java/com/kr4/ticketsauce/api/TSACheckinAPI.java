/*
 * Sends the check-in requests to the ticket service through Retrofit callbacks: order and ticket
 * lookups, ticket and order searches, and changes to a ticket's redeemed or available status. Each
 * public request method first records a request id as in progress for the caller's tag, then calls
 * an endpoint of ITSAOrderSearchAPI. Its callback later answers the listeners of that tag under
 * the same id, with data or an error text. Endpoints typed as Object hand back the raw decoded
 * JSON, and ticketsFromTicketObject and ordersFromOrderObject turn it into TSATicket and TSAOrder
 * models. lookupOrderOrExactTicket chains two requests and saves the order it finds in
 * TSACheckinStore.
 */
package com.kr4.ticketsauce.api;

import com.kr4.simplenetworking.RetrofitNetworkLoader;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSAOrderSearchResult;
import com.kr4.ticketsauce.model.checkin.TSAQrCodeScan;
import com.kr4.ticketsauce.model.checkin.TSATicket;
import com.kr4.ticketsauce.store.TSACheckinStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Query;

public class TSACheckinAPI extends TSANetworkLoader {
    /**
     * Request ids label each reply, so a listener on a tag can tell which call an answer or error
     * belongs to.
     */
    public static final String REQUEST_ID_LOOKUP_TICKET = "REQUEST_ID_LOOKUP_TICKET";
	public static final String REQUEST_ID_LOOKUP_EXACT_TICKET = "REQUEST_ID_LOOKUP_TICKET";
    public static final String REQUEST_ID_LOOKUP_ORDER = "REQUEST_ID_LOOKUP_ORDER";
    public static final String REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER = "REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER";
    public static final String REQUEST_ID_LOOKUP_TICKET_BY_LAST_NAME = "REQUEST_ID_LOOKUP_TICKET_BY_LAST_NAME";
    public static final String REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING = "REQUEST_ID_LOOKUP_ORDER_BY_LAST_NAME";

    public static final String REQUEST_ID_SET_REDEEMED_STATUS = "REQUEST_ID_SET_REDEEMED_STATUS";
    public static final String REQUEST_ID_SEARCH = "REQUEST_ID_SEARCH";
    /**
     * Sent as the error text, in place of a message, when a ticket search reports amount_exceeded,
     * so callers can compare the error against this constant.
     */
    public static final String TOO_MANY = "TOO_MANY";
    /**
     * Created lazily by getInstance; the constructor is private, so getInstance is the only way to
     * obtain the loader.
     */
    private static TSACheckinAPI instance;

    public static TSACheckinAPI getInstance() {
        if (instance == null) {
            instance = new TSACheckinAPI();
        }

        return instance;
    }

    /**
     * Treats the id as an order id first. If the order search returns at least one order, the
     * first is stored and the tickets for that order are requested with the same id. Otherwise the
     * id is retried as an exact ticket id. The final reply therefore comes under
     * REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER or REQUEST_ID_LOOKUP_TICKET, depending on the branch
     * taken.
     */
    public void lookupOrderOrExactTicket(final String tag, final String eventId, final String orderOrTicketId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_ORDER);
        getOrderSearchAPI().searchForOrder(eventId, orderOrTicketId, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The result is null when the body is not a JSON array, for example an error
                // object. Both null and an empty list fall through to the exact-ticket lookup.
                List<TSAOrder> ordersList = ordersFromOrderObject(o);
                if (ordersList != null && ordersList.size() > 0) {
                    // NOTE : we assume exactly one order
                    TSACheckinStore.getInstance().addOrder(ordersList.get(0));
                    // The chained call records its own request id for the tag, replacing
                    // REQUEST_ID_LOOKUP_ORDER.
                    lookupTicketsForOrder(tag, eventId, orderOrTicketId);
                } else {
                    lookupExactTicket(tag, eventId, orderOrTicketId);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // When the authentication check returns true it has already answered, so no second
                // error is sent.
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError.getMessage());
            }
        });
    }

    /**
     * Replies with the whole order list, even when it is empty; only a body that is not an array
     * is reported as "Unable to find order".
     */
    public void lookupOrder(final String tag, final String eventId, final String orderID) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_ORDER);
        getOrderSearchAPI().searchForOrder(eventId, orderID, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                List<TSAOrder> ordersList = ordersFromOrderObject(o);
                if (ordersList != null) {
                    replyToListeners(tag, REQUEST_ID_LOOKUP_ORDER, ordersList);
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_ORDER, "Unable to find order");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_ORDER, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOOKUP_ORDER, retrofitError.getMessage());
            }
        });
    }

    /**
     * The response is typed, so its data is passed to listeners as is, with no shape checks.
     */
    public void lookupOrderBySearchString(final String tag, final String eventId, final String activityId, final String activityInstanceId, final String searchString) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING);
        getOrderSearchAPI().searchForOrderBySearchString(eventId, activityId, activityInstanceId, searchString, new Callback<TSAApiResponse<TSAOrderSearchResult>>() {
            @Override
            public void success(TSAApiResponse<TSAOrderSearchResult> res, Response response) {
                replyToListeners(tag, REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING, res.getData());
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING, retrofitError)) return;
                // Parses the failed response body into a map and uses its "error" field as the
                // message; if the body has no such field, the message sent is null.
                Map errMap = RetrofitNetworkLoader.getErrorMapFromRetrofitError(retrofitError);
                if (errMap != null) {
                    String errMsg = (String) errMap.get("error");
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING, errMsg);
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_ORDER_BY_SEARCH_STRING, retrofitError.getMessage());
                }
            }
        });
    }

    /**
     * Queries with ticket_id_exact and replies with only the first matching ticket; no match, or a
     * body that is not an array, gives "Unable to find ticket".
     */
    public void lookupExactTicket(final String tag, final String eventId, final String ticketId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_TICKET);
        getOrderSearchAPI().lookupExactTicket(eventId, ticketId, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                List<TSATicket> ticketsList = ticketsFromTicketObject(o);
                if (ticketsList != null && ticketsList.size() > 0) {
                    TSATicket ticket = ticketsList.get(0);
                    replyToListeners(tag, REQUEST_ID_LOOKUP_TICKET, ticket);
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, "Unable to find ticket");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError.getMessage());
            }
        });
    }

    /**
     * Queries with ticket_id rather than ticket_id_exact and replies with every ticket found.
     */
    public void searchForTickets(final String tag, final String eventId, final String searchQuery) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_TICKET);
        getOrderSearchAPI().searchForTicketsByID(eventId, searchQuery, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                // The shape of the body decides the outcome. An array means tickets. An object
                // carries the server's error fields inside a successful HTTP response. Anything
                // else is reported as not found.
                if (o instanceof List) {
                    List<TSATicket> ticketsList = ticketsFromTicketObject(o);
                    if (ticketsList != null && ticketsList.size() > 0) {
                        replyToListeners(tag, REQUEST_ID_LOOKUP_TICKET, ticketsList);
                    } else {
                        replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, "Unable to find ticket");
                    }
                } else if (o instanceof Map) {
                    Map map = (Map) o;
                    String error = (String) map.get("error"); // amount_exceeded
                    String errorDescription = (String) map.get("error_description");
                    // For example, {"error":"amount_exceeded"} becomes TOO_MANY. Any other object
                    // uses error_description if present, else the fixed text.
                    if (error != null && error.equals("amount_exceeded")) {
                        replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, TOO_MANY);
                    } else {
                        if (errorDescription != null) {
                            replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, errorDescription);
                        } else {
                            replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, "Unable to find order");
                        }
                    }
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, "Unable to find ticket");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError)) return;
                Map errMap = RetrofitNetworkLoader.getErrorMapFromRetrofitError(retrofitError);
                if (errMap != null) {
                    String errMsg = (String) errMap.get("error");
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, errMsg);
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKET, retrofitError.getMessage());
                }
            }
        });
    }

    /**
     * An empty array and a non-array body both produce an error that names the order id.
     */
    public void lookupTicketsForOrder(final String tag, final String eventId, final String orderId) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER);
        getOrderSearchAPI().lookupTicketsForOrder(eventId, orderId, new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                List<TSATicket> tickets = ticketsFromTicketObject(o);
                if (tickets != null && tickets.size() != 0) {
                    replyToListeners(tag, REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, tickets);
                } else {
                    replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, "No tickets found for order: " + orderId);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, retrofitError)) return;
                replyToListenersWithError(tag, REQUEST_ID_LOOKUP_TICKETS_FOR_ORDER, retrofitError.getMessage());
            }
        });
    }

    /**
     * Marks a scanned ticket redeemed (true) or available (false) for one activity instance.
     */
    public void setTicketStatus(final String tag, TSAQrCodeScan scan, TSAEventActivityInstance activityInstance, boolean redeemed) {
        final String eventId = activityInstance.getEventId();
        final String activityId = activityInstance.getActivityId();
        final String activityInstanceId = activityInstance.getId();
        // The scan id is appended, so with a scan id of 123 the id is
        // "REQUEST_ID_SET_REDEEMED_STATUS:123". Replies about different scanned tickets therefore
        // carry different ids.
        final String REQUEST_ID = REQUEST_ID_SET_REDEEMED_STATUS + ":" + scan.getId();
        setInProgressRequestIDForTag(tag, REQUEST_ID);
        String status = redeemed ? "redeemed" : "available";

        // The form fields sent in the PUT body; the event, activity and instance ids all come from
        // activityInstance.
        Map<String, String> putParams = new HashMap<>();
        putParams.put("ticket_id", scan.getId());
        putParams.put("source", scan.getSource().toString());
        putParams.put("status", status);
        putParams.put("event_id", eventId);
        putParams.put("activity_id", activityId);
        putParams.put("activity_instance_id", activityInstanceId);

        // Uses the form-encoded adapter that adds the access token as a query parameter, not the
        // plain GET adapter.
        getStatusPutAPI().setTicketStatus(putParams, new Callback<TSAApiResponse<List<TSATicket>>>() {
            @Override
            public void success(TSAApiResponse<List<TSATicket>> res, Response response) {
                Boolean isSuccess = res.getSuccess();
                // A missing or false success flag, or an empty ticket list, counts as failure. The
                // server's description is appended if non-empty, else its code. For example,
                // redeemed with the description "already used" gives "Unable to redeem ticket:
                // already used".
                if (isSuccess == null || !isSuccess || res.getData().size() <= 0) {
                    String mesg = (redeemed) ? "Unable to redeem ticket" : "Unable to set ticket to available";
                    if (!res.getDescription().isEmpty()) {
                        mesg += ": " + res.getDescription();
                    } else if (!res.getCode().isEmpty()) {
                        mesg += ": " + res.getCode();
                    }
                    // The first returned ticket, if any, goes along with the error reply;
                    // otherwise null is passed.
                    TSATicket ticket = (res.getData().size() > 0) ? res.getData().get(0) : null;
                    replyToListenersWithError(tag, REQUEST_ID, mesg, ticket);
                } else {
                    replyToListeners(tag, REQUEST_ID, res.getData().get(0));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID, retrofitError)) return;
                // A transport failure sends only a fixed lowercase message and no ticket; the
                // server's error details are not read here.
                String mesg = (redeemed) ? "unable to redeem ticket" : "unable to set ticket to available";
                replyToListenersWithError(tag, REQUEST_ID, mesg, null);
            }
        });
    }

    /**
     * Builds one TSATicket from each map in a decoded JSON array. It returns an empty list for an
     * empty array and null for any non-list input, such as a decoded error object. Callers use
     * that null-versus-list split to tell an error body from an empty result.
     */
    public static List<TSATicket> ticketsFromTicketObject(Object ticketJsonObject) {
        if (ticketJsonObject instanceof List) {
            List<TSATicket> ticketList = new ArrayList<TSATicket>();
            List<Map> ticketListSource = (List<Map>) ticketJsonObject;

            if (ticketListSource != null && ticketListSource.size() != 0) {
                for (Map<String, Object> ticketMap : ticketListSource) {
                    TSATicket ticket = new TSATicket(ticketMap);
                    ticketList.add(ticket);
                }
            }

            return ticketList;
        }

        return null;
    }

    /**
     * Same conversion as ticketsFromTicketObject, building TSAOrder objects: an empty list for an
     * empty array, null for non-list input.
     */
    public static List<TSAOrder> ordersFromOrderObject(Object orderJsonObject) {
        if (orderJsonObject instanceof List) {
            List<TSAOrder> orderList = new ArrayList<TSAOrder>();
            List<Map> orderListSource = (List<Map>) orderJsonObject;

            if (orderListSource != null && orderListSource.size() != 0) {
                for (Map<String, Object> orderMap : orderListSource) {
                    TSAOrder order = new TSAOrder(orderMap);
                    orderList.add(order);
                }
            }

            return orderList;
        }

        return null;
    }

    /**
     * Endpoints taking Callback<Object> receive the raw decoded body, a List or a Map, so each
     * caller checks its shape. The two /tickets/search.json and two /orders/search.json methods
     * differ only in their query parameters.
     */
    public interface ITSAOrderSearchAPI {
        @GET("/tickets/search.json")
        void lookupExactTicket(@Query("event_id") String eventId, @Query("ticket_id_exact") String ticketId, Callback<Object> callback);

        @GET("/tickets/search.json")
        void searchForTicketsByID(@Query("event_id") String eventId, @Query("ticket_id") String query, Callback<Object> callback);

        @GET("/orders/search.json")
        void searchForOrder(@Query("event_id") String eventId, @Query("order_id") String orderId, Callback<Object> callback);

        @GET("/orders/search.json")
        void searchForOrderBySearchString(@Query("event_id") String eventId, @Query("activity_id") String activityId, @Query("activity_instance_id") String activityInstanceId, @Query("search") String searchString, Callback<TSAApiResponse<TSAOrderSearchResult>> callback);

        @GET("/orders/tickets.json")
        void lookupTicketsForOrder(@Query("event_id") String eventId, @Query("order_id") String orderId, Callback<Object> res);

        @FormUrlEncoded
        @PUT("/tickets/status.json")
        void setTicketStatus(@FieldMap Map<String, String> params, Callback<TSAApiResponse<List<TSATicket>>> callback);
    }

    /**
     * Builds a new Retrofit proxy on each call, from the adapter that form-encodes bodies and
     * carries the access token in the query.
     */
    public ITSAOrderSearchAPI getStatusPutAPI() {
        return urlFormPostAdapterWithAccessTokenQuery().create(ITSAOrderSearchAPI.class);
    }

    /**
     * Used for every lookup and search call in this class; only setTicketStatus goes through
     * getStatusPutAPI instead.
     */
    public ITSAOrderSearchAPI getOrderSearchAPI() {
        return defaultGetAdapter().create(ITSAOrderSearchAPI.class);
    }

    private TSACheckinAPI() {
    }
}
