/*
 * Converts a Prefill to and from JSON for Gson. The promo code sits under Order.PromoCode, the
 * optional end time under Timer, and each prefilled ticket type is a top-level object keyed by its
 * id. Reading depends on the instance selected in TSAEventStore at parse time, so a round trip
 * keeps only entries whose ids belong to that instance.
 */
package com.kr4.ticketsauce.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.kr4.ticketsauce.model.checkin.TSAEventActivityInstance;
import com.kr4.ticketsauce.model.saleorder.ActivityInstanceTicketType;
import com.kr4.ticketsauce.model.saleorder.Prefill;
import com.kr4.ticketsauce.model.saleorder.Prefill.PrefillResponse;
import com.kr4.ticketsauce.store.TSAEventStore;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

	public class JsonPrefillSerializer implements JsonDeserializer<Prefill>, JsonSerializer<Prefill> {

		@Override
		public Prefill deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// Type typeOfT:   The type of the Object to deserialize to
			
			JsonObject jsonObject = json.getAsJsonObject();
			
			// This throws if Order or its PromoCode is absent, because the nested lookup returns
			// null. Timer below is optional and defaults to the empty string.
			String promoCode = jsonObject.getAsJsonObject("Order").get("PromoCode").getAsString();
			String timerEnds = "";
			if (jsonObject.get("Timer") != null) {
				timerEnds = jsonObject.get("Timer").getAsString();
			}
			Map<String, PrefillResponse> prefilledActivityInstanceTickets = new HashMap<String, PrefillResponse>();
			// Only ticket-type ids of the instance selected at parse time are read, so entries for
			// other ids are dropped. With no instance selected, or one without ticket types, the map
			// stays empty.
			TSAEventActivityInstance activityInstance = TSAEventStore.getInstance().getSelectedInstance();
			if (activityInstance != null && activityInstance.hasActivityInstanceTicketTypes()) {
				for (ActivityInstanceTicketType ait : activityInstance.getActivityInstanceTicketTypes()) {
					// A key that exists but holds a non-object value makes getAsJsonObject throw
					// instead of being skipped.
					if (jsonObject.getAsJsonObject(ait.getId()) != null) {
						PrefillResponse prefillResponse = context.deserialize(jsonObject.getAsJsonObject(ait.getId()), PrefillResponse.class);
						prefilledActivityInstanceTickets.put(ait.getId(), prefillResponse);
					}
				}
			}
			
			// The map is never null here; when nothing matched it is empty.
			return new Prefill(promoCode, timerEnds, prefilledActivityInstanceTickets);
		}

		@Override
		public JsonElement serialize(Prefill src, Type typeOfSrc,
				JsonSerializationContext context) {
			
			JsonObject result = new JsonObject();
			// Each map entry below is written as a top-level key beside Timer and Order, the same
			// layout that deserialize reads back.
			result.addProperty("Timer", src.getTimerEnds());
			
			JsonObject orderObject = new JsonObject();
			orderObject.addProperty("PromoCode", src.getPromoCode());
			result.add("Order", orderObject);
			
			Map<String, PrefillResponse> prefilledActivityInstanceTickets = src.getPrefilledActivityInstanceTickets();
			
			for (String key : prefilledActivityInstanceTickets.keySet()) {
				PrefillResponse prefillResponse = prefilledActivityInstanceTickets.get(key);
				result.add(key, context.serialize(prefillResponse, PrefillResponse.class));
			}
			
			
			return result;
		}
		
	}
