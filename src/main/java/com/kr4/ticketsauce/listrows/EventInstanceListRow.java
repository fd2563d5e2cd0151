/*
 * Plain TextRow whose only change is the layout it inflates, the event-instance row layout.
 */
package com.kr4.ticketsauce.listrows;

import com.kr4.kr4lib.listrows.TextRow;
import com.kr4.ticketsauce.R;

public class EventInstanceListRow extends TextRow {
    public EventInstanceListRow(String text) {
        super(text);
    }

    @Override
    public int getLayoutID() {
        return R.layout.listrow_event_instance;
    }

}
