/*
 * Holds a title string, empty when built without one.
 */
package com.kr4.ticketsauce.activities.saleorder;

public class Separator {
    String title;

    public Separator() {
        title = "";
    }

    public Separator(String title) {
        this.title = title;
    }
}
