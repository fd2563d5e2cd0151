/*
 * Keeps process-wide check-in state in a lazily created singleton: orders appended by addOrder,
 * and the ticket chosen for the detail screen.
 */
package com.kr4.ticketsauce.store;

import com.kr4.ticketsauce.model.checkin.TSAOrder;
import com.kr4.ticketsauce.model.checkin.TSATicket;

import java.util.ArrayList;
import java.util.List;

/**
 * Check-in state: the orders found by lookups and the ticket handed to the ticket detail screen.
 */
public class TSACheckinStore {

    /**
     * AppTest clears this field by reflection to start each test with a fresh store, so it must
     * keep the name instance.
     */
    private static TSACheckinStore instance;

    /**
     * Appended in call order; adding the same order twice keeps both entries.
     */
    private final List<TSAOrder> orders = new ArrayList<>();
    private TSATicket selectedTicket;

    public static TSACheckinStore getInstance() {
        if (instance == null) {
            instance = new TSACheckinStore();
        }

        return instance;
    }

    public void addOrder(TSAOrder order) {
        orders.add(order);
    }

    public TSATicket getSelectedTicket() {
        return selectedTicket;
    }

    public void setSelectedTicket(TSATicket selectedTicket) {
        this.selectedTicket = selectedTicket;
    }
}
