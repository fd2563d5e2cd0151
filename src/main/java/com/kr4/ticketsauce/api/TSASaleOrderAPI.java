/*
 * Sends the sale order calls (ticket types, total calculation and order submission) and reports
 * their results to listeners registered by tag. Each public method first records its request id
 * for the caller's tag. It then builds a Retrofit service from one of the adapters in
 * TSANetworkLoader and sends the request asynchronously. The callbacks answer through
 * replyToListeners or replyToListenersWithError, and a 401 goes instead to the
 * authentication-error path. calculateSaleOrderTotal writes totals and prefill data back onto the
 * TSASaleOrder it is given. submitSaleOrder later sends that order's credit total as
 * proposed_total, so the calculation normally runs first.
 */
package com.kr4.ticketsauce.api;

import com.google.gson.Gson;
import com.kr4.ticketsauce.model.TSAApiResponse;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;
import com.kr4.ticketsauce.model.saleorder.TSASaleOrderTotalWrapper;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * Local Java Proxy class that handles communication with the Sale Order TicketSauce API
 */
public class TSASaleOrderAPI extends TSANetworkLoader {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static TSASaleOrderAPI instance;

    /**
     * Request ids are passed with each reply so that listeners can tell which call answered.
     */
    public static final String REQUEST_ID_CREATE_SALE_ORDER = "REQUEST_ID_CREATE_SALE_ORDER";
    public static final String REQUEST_ID_MODERNISM_GET_ITEMS = "REQUEST_ID_MODERNISM_GET_ITEMS";
    public static final String REQUEST_ID_SUBMIT_SALE_ORDER = "REQUEST_ID_SUBMIT_SALE_ORDER";
    public static final String REQUEST_ID_CALCULATE_TOTAL = "REQUEST_ID_CALCULATE_TOTAL";


    /**
     * Returns the same object on every call; there is no other way to get one, because the
     * constructor is private.
     */
    public static TSASaleOrderAPI getInstance() {
        if (instance == null) {
            instance = new TSASaleOrderAPI();
        }
        return instance;
    }

    private TSASaleOrderAPI() {
    }

    /// Initial query to create a sale order, which will then return the valid ticket types
    public void createSaleOrder(final String tag, Boolean isModernism, String eventId, String activityId, String instanceId) {
        final String requestId;
        // Both branches call the same ticket-types endpoint; only the request id given to
        // listeners differs.
        if (isModernism) {
            requestId = REQUEST_ID_MODERNISM_GET_ITEMS;
        } else {
            requestId = REQUEST_ID_CREATE_SALE_ORDER;
        }
        // Recorded before the request goes out, so it is in place whenever either callback fires.
        setInProgressRequestIDForTag(tag, requestId);
        getSaleOrderAPI().getTicketTypes(
                eventId,
                activityId,
                instanceId,
                new Callback<TSAApiResponse<TSASaleOrder>>() {
                    @Override
                    public void failure(RetrofitError error) {
                        // The early return keeps a 401 from also being reported as an ordinary
                        // error.
                        if (replyIfAuthenticationFailure(tag, requestId, error)) return;
                        replyToListenersWithError(tag, requestId, error.getMessage());
                    }

                    @Override
                    public void success(TSAApiResponse<TSASaleOrder> res, Response response) {
                        // Listeners get the whole response wrapper here, not just its data.
                        replyToListeners(tag, requestId, res);
                    }
                });

    }

    public void calculateSaleOrderTotal(final String tag, final TSASaleOrder saleOrder, final int paymentType) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_CALCULATE_TOTAL);
        Map<String, Object> params = new HashMap<>();

        // The ticket list is sent as a single JSON string inside one form field, not as separate
        // fields.
        List<Map<String, Object>> tickets = saleOrder.getSubmitSaleItemList();
        Gson gson = new Gson();
        String jsonTickets = gson.toJson(tickets);

        final String jsonPrefill = saleOrder.getPrefillObjectAsJson();

        // The token goes into the form body because the calculate adapter's interceptor adds only
        // a Content-Type header and no access_token query.
        params.put("access_token", TSAAuthenticateAPI.getInstance().getAccessToken());
        params.put("event_id", saleOrder.getEventId());
        params.put("promo_code", saleOrder.getPromoCode());
        params.put("tickets", jsonTickets);
        // The "cash" field carries the payment type constant itself.
        params.put("cash", paymentType);
        params.put("charity_id", saleOrder.getSelectedCharityId());
        params.put("charity_amount", saleOrder.getSelectedCharityAmount());
        params.put("prefill", jsonPrefill);

        // getCalculateCallAPI builds a new adapter for each call, with the Prefill serializer
        // registered.
        getCalculateCallAPI().calculateTotal(params, new Callback<TSAApiResponse<TSASaleOrderTotalWrapper>>() {
            @Override
            public void failure(RetrofitError error) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_CALCULATE_TOTAL, error)) return;
                replyToListenersWithError(tag, REQUEST_ID_CALCULATE_TOTAL, error.getMessage());
            }

            @Override
            public void success(TSAApiResponse<TSASaleOrderTotalWrapper> responseWrapper, Response response) {
                // If data is null, nothing is stored on the order and listeners receive null.
                TSASaleOrderTotalWrapper totalWrapper = responseWrapper.getData();
                if (totalWrapper != null) {
                    // A card result is stored as the credit total, and a cash result is flagged
                    // isCash and stored as the cash total. Any other payment type stores neither,
                    // but still updates the prefill.
                    if (paymentType == TSASaleOrder.PAYMENT_TYPE_CARD) {
                        // Credit total
                        saleOrder.setCreditTotal(totalWrapper);
                    } else if (paymentType == TSASaleOrder.PAYMENT_TYPE_CASH && totalWrapper != null) {
                        totalWrapper.setIsCash(true);
                        saleOrder.setCashTotal(totalWrapper);
                    }
                    // The server's prefill replaces the order's prefill, so a later submit sends
                    // the updated version.
                    if (totalWrapper.getPrefill() != null) {
                        saleOrder.setPrefillObject(totalWrapper.getPrefill());
                    }
                }
                replyToListeners(tag, REQUEST_ID_CALCULATE_TOTAL, totalWrapper);
            }
        });
    }

    public void submitSaleOrder(final String tag, final TSASaleOrder saleOrder) {
        setInProgressRequestIDForTag(tag, REQUEST_ID_SUBMIT_SALE_ORDER);
        Map<String, Object> params = new HashMap<String, Object>();
        Gson gson = new Gson();
        // The order map and the item list are each JSON-encoded into a string form field.
        String orderJSON = gson.toJson(saleOrder.getSubmitOrderMap());
        String ticketsJSON = gson.toJson(saleOrder.getSubmitSaleItemList());

        String prefillJSON = saleOrder.getPrefillObjectAsJson();
        params.put("event_id", saleOrder.getEventId());
        // The activity and instance come from the selection in TSAEventStore, not from the sale
        // order.
        params.put("activity_id", TSAEventStore.getInstance().getSelectedActivity().getId());
        params.put("activity_instance_id", TSAEventStore.getInstance().getSelectedInstance().getId());
        params.put("order", orderJSON);
        params.put("tickets", ticketsJSON);
        // Reads the credit total, which in this class only a card-type calculateSaleOrderTotal
        // sets.
        params.put("proposed_total", saleOrder.getCreditTotal().getTotal());
        params.put("prefill", prefillJSON);
        // The seat labels field is added only for events with a seating chart.
        if (saleOrder.hasSeatingChart()) {
            // Send the selected seats
            String seatLabel = saleOrder.getConcatenatedSelectSeatLabels();
            params.put("Order_selected_seats", seatLabel);
        }
        // This adapter is cached and appends the access token as a query parameter.
        getSaleOrderPostAPI().submitSaleOrder(params, new Callback<TSAApiResponse<Map<String, Object>>>() {
            @Override
            public void failure(RetrofitError error) {
                if (replyIfAuthenticationFailure(tag, REQUEST_ID_SUBMIT_SALE_ORDER, error)) return;
                replyToListenersWithError(tag, REQUEST_ID_SUBMIT_SALE_ORDER, error.getMessage());
            }

            @Override
            public void success(TSAApiResponse<Map<String, Object>> mapTSAApiResponse, Response response) {
                // An HTTP success can still carry success false; for example, code 422 would give
                // "Error submitting order, status: 422".
                if (mapTSAApiResponse.getSuccess()) {
                    replyToListeners(REQUEST_ID_SUBMIT_SALE_ORDER, mapTSAApiResponse);
                } else {
                    replyToListenersWithError(
                            tag,
                            REQUEST_ID_SUBMIT_SALE_ORDER,
                            "Error submitting order, status: " + mapTSAApiResponse.getCode());
                }
            }
        });
    }


    /*
     *
     * R E T R O F I T   M E T H O D S
     *
     */
    public ITSASaleOrderAPI getSaleOrderAPI() {
        // defaultGetAdapter builds a new adapter on every call; that adapter adds an Accept header
        // and the access_token query.
        return defaultGetAdapter().create(ITSASaleOrderAPI.class);
    }

    public ITSASaleOrderAPI getSaleOrderPostAPI() {
        // Uses the cached form-post adapter, so only the first call builds it.
        return urlFormPostAdapterWithAccessTokenQuery().create(ITSASaleOrderAPI.class);
    }

    public ITSASaleOrderAPI getCalculateCallAPI() {
        // Uses a new uncached adapter each time, set up for the calculate request.
        return calculateCallFormAdapter().create(ITSASaleOrderAPI.class);
    }


    /*
     *
     * R E T R O F I T   E N D P O I N T   I N T E R F A C E
     *
     */
    public interface ITSASaleOrderAPI {

        /**
         * The three ids are sent as the query parameters event_id, activity_id and
         * activity_instance_id.
         */
        @GET("/ticket_types/data.json")
        void getTicketTypes(
                @Query("event_id") String event_id,
                @Query("activity_id") String activity_id,
                @Query("activity_instance_id") String activity_instance_id,
                Callback<TSAApiResponse<TSASaleOrder>> response);

        /**
         * The map from submitSaleOrder is form-encoded field by field.
         */
        @FormUrlEncoded
        @POST("/orders/create.json")
        void submitSaleOrder(@FieldMap Map<String, Object> params, Callback<TSAApiResponse<Map<String, Object>>> response);

        /**
         * Expects the totals in the response's data field, which calculateSaleOrderTotal reads.
         */
        @FormUrlEncoded
        @POST("/orders/calculate.json")
        void calculateTotal(@FieldMap Map<String, Object> params, Callback<TSAApiResponse<TSASaleOrderTotalWrapper>> response);
    }

}
