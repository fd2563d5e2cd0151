/*
 * Serializable holder of one chosen seat and its reservation token, with nested classes mirroring
 * the seat's labels, category and category pricing. All members are public fields with no logic.
 * The nested types are non-static inner classes, so serializing one also writes its enclosing
 * instance.
 */
package com.kr4.ticketsauce.model.saleorder;

import java.io.Serializable;
import java.util.List;

public class SeatingChartBundle implements Serializable {
    public Seat seat;
    public String reservationToken;

    @SuppressWarnings("unused")
    public class Seat implements Serializable {
        public String uuid;
        public String ticketTypeId;
        public String ticketTypePriceId;
        public String ticketTypePriceLabel;
        public String ticketTypePriceValue;
        public String label;
        public String sectionLabel;
        public Labels labels;
        public Category category;

        public class Labels implements Serializable {
            public String own;
            public String parent;
            public String displayedLabel;
        }

        public class Category implements Serializable {
            public String label;
            public String key;
            public String color;
            public Pricing pricing;
            public Boolean isFiltered;
            public Boolean accessible;

            public class Pricing implements Serializable {
                public String formattedPrice;
                public List<TicketType> ticketTypes;

                /**
                 * Private, so code outside SeatingChartBundle can reach the ticketTypes list but
                 * cannot name its element type.
                 */
                private class TicketType implements Serializable {
                    public String formattedPrice;
                    public String price;
                    public String ticketType;
                }
            }
        }
    }
}
