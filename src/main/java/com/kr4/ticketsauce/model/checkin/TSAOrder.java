/*
 * Order record built either by Gson from JSON, through the SerializedName keys, or by hand from a
 * string-keyed map through the constructor. The two paths fill different fields: the map path sets
 * tickets and a parsed ticketCount, while Gson sets ticketCountString. On the Gson path the ticket
 * list arrives through setTicket, which TSAOrderWrapper.getOrder calls so that getTickets sees the
 * list.
 */
package com.kr4.ticketsauce.model.checkin;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TSAOrder implements Serializable {
	// Base Order attributes here...
	@SerializedName("id")
	private String orderID;
	private String email;
	@SerializedName("promo_code")
	private String promoCode;
	@SerializedName("full_name")
	private String fullName;
	@SerializedName("paid_date")
	private String paidDate;

	private String eventID;

	@SerializedName("ticket_count")
	private String ticketCountString;
	private Double ticketCount;

	/**
	 * Ticket and tickets hold the same list after setTicket; the map constructor fills only
	 * tickets and leaves Ticket null.
	 */
	private List<TSATicket> Ticket;
	private List<TSATicket> tickets;

	/**
	 * Every value is cast to String, so the map must hold strings or nulls under these keys, and
	 * the tickets key must hold a list of maps.
	 */
	public TSAOrder(Map<String, Object> orderMap) {
		this.orderID = (String) orderMap.get("id");
		this.email = (String) orderMap.get("email");
		this.promoCode = (String) orderMap.get("promo_code");
		this.fullName = (String) orderMap.get("full_name");
		this.paidDate = (String) orderMap.get("paid_date");
		String ticketCountStr = (String) orderMap.get("ticket_count");
		// A missing or non-numeric count becomes 0: "3" gives 3.0, while "abc" or null gives 0.0.
		// ticketCount is therefore never null after this constructor.
		try {
			this.ticketCount = new Double(ticketCountStr);
		} catch (Exception ex) {
			this.ticketCount = new Double(0D);
		}
		List<Map<String, Object>> tickets = (List<Map<String, Object>>) orderMap.get("tickets");
		// Always a non-null list here, and empty when the key is absent or holds no maps.
		this.tickets = new ArrayList<TSATicket>();
		if (tickets != null && tickets.size() > 0) {
			for (Map<String, Object> ticketMap : tickets) {
				TSATicket ticket = new TSATicket(ticketMap);
				this.tickets.add(ticket);
			}
		}

		this.eventID = (String) orderMap.get("eventID");
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getPaidDate() {
		return paidDate;
	}

	public void setPaidDate(String paidDate) {
		this.paidDate = paidDate;
	}

	/**
	 * Returns the count set by the map constructor or setTicketCount. Otherwise it parses
	 * ticketCountString on each call and returns 0 when it is null or not a number.
	 */
	public Double getTicketCount() {
		if (this.ticketCount != null) {
			return this.ticketCount;
		}
		try {
			return new Double(this.ticketCountString);
		} catch (Exception ex) {
			return new Double(0D);
		}
	}

	public void setTicketCount(Double ticketCount) {
		this.ticketCount = ticketCount;
	}

	public List<TSATicket> getTickets() {
		return tickets;
	}

	public void setTickets(List<TSATicket> tickets) {
	}

	@Override
	public String toString() {
		// Prints "Order: null" when no full name is set.
		return "Order: " + fullName;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public String getTicketCountString() {
		return ticketCountString;
	}

	public void setTicketCountString(String ticketCountString) {
		this.ticketCountString = ticketCountString;
	}

	public List<TSATicket> getTicket() {
		return Ticket;
	}

	public void setTicket(List<TSATicket> ticket) {
		Ticket = ticket;
		tickets = ticket;
	}

}
