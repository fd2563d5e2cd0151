package com.kr4.ticketsauce.store;

import com.kr4.ticketsauce.model.saleorder.TSASaleOrder;

/**
 * Holds the sale order being built, shared by the sale order screens.
 */
public class TSASaleOrderStore {

    private static TSASaleOrderStore instance;

    private TSASaleOrder currentOrder;

    public static TSASaleOrderStore getInstance() {
        if (instance == null) {
            instance = new TSASaleOrderStore();
        }

        return instance;
    }

    public TSASaleOrder getCurrentOrder() {
        return currentOrder;
    }

    public void setCurrentOrder(TSASaleOrder currentOrder) {
        this.currentOrder = currentOrder;
    }
}
