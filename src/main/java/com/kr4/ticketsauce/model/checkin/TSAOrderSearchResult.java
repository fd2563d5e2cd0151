/*
 * Search result holding order wrappers and loose tickets. getOrders unwraps each order with its
 * tickets attached by TSAOrderWrapper.getOrder, and getTickets merges the loose tickets with each
 * purchaser's own ticket.
 */
package com.kr4.ticketsauce.model.checkin;

import java.util.ArrayList;
import java.util.List;

public class TSAOrderSearchResult {
	
	private List<TSAOrderWrapper> orders;
	private List<TSATicket> tickets;

	

	public List<TSAOrder> getOrders() {
		List<TSAOrder> results = new ArrayList<TSAOrder>();
		for (TSAOrderWrapper orderWrapper : orders) {
			results.add(orderWrapper.getOrder());
		}
		return results;
	}

	public void setOrders(List<TSAOrderWrapper> orders) {
		this.orders = orders;
	}

	public List<TSATicket> getTickets() {
		List<TSATicket> results = new ArrayList<TSATicket>();
		results.addAll(this.tickets);
		for (TSAOrder order : this.getOrders()) {
			for (TSATicket ticket: order.getTickets()) {
				// Matching is an exact, case-sensitive name comparison: for an order by "Ann Lee",
				// a ticket named "ann lee" or "Bob Ray" is skipped.
				if (ticket.getName().equals(order.getFullName())) {
					
					// add the purchaser's own ticket unless it is already listed
					boolean add = true;
					for (TSATicket testResultTicket: results) {
						if (testResultTicket.getTicketID().equals(ticket.getTicketID())) {
							add = false;
							break;
						}
					}
					
					if (add) {
						results.add(ticket);
					}
				}
			}
		}
	
		return results;
	}

	public void setTickets(List<TSATicket> tickets) {
		this.tickets = tickets;
	}

}
