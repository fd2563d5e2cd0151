/*
 * Wraps one TSACharity behind a getter and a setter; the field name keeps its capital C.
 */
package com.kr4.ticketsauce.model.saleorder;

public class TSACharityDataWrapper {

    public TSACharity getCharity() {
        return Charity;
    }

    public void setCharity(TSACharity charity) {
        Charity = charity;
    }

    private TSACharity Charity;
}
