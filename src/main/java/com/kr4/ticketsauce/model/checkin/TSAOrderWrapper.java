/*
 * Holds an order and its tickets side by side and joins them when the order is read.
 */
package com.kr4.ticketsauce.model.checkin;

import java.util.List;

public class TSAOrderWrapper {
	// Wrapper for {"Order": {ORDER}, "Ticket": [{TICKET_OBJECT}] }

	private TSAOrder Order;
	private List<TSATicket> Ticket;

	public TSAOrderWrapper() {
	}

	/**
	 * Each call copies the ticket list into the order, changing and returning that same order
	 * object.
	 */
	public TSAOrder getOrder() {
		this.Order.setTicket(this.Ticket);
		return Order;
	}

	public void setOrder(TSAOrder order) {
		Order = order;
	}

	public List<TSATicket> getTicket() {
		return Ticket;
	}

	public void setTicket(List<TSATicket> ticket) {
		Ticket = ticket;
	}

}
