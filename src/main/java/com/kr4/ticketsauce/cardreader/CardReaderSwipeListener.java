package com.kr4.ticketsauce.cardreader;

import com.kr4.ticketsauce.model.saleorder.TSACreditCardInfo;

/**
 * The callback protocol for a card reader.
 */
public interface CardReaderSwipeListener {
    /**
     * Called when the card reader encounters an error.
     *
     * @param errorText text to display to the user after a swiper error
     */
    void swipeError(String errorText);

    /**
     * Card reader was not initialized
     */
    void readerNotInitializedError();

    /**
     * Card successfully swiped by the user
     *
     * @param cardInfo TSACreditCardInfo representing the swipe card
     */
    void cardSwiped(TSACreditCardInfo cardInfo);

    /**
     * Card reader is now connected.  The user can swipe a card.
     */
    void readerConnected();

    /**
     * Card reader is now disconnected. The user cannot swipe a card.
     */
    void readerDisconnected();

    /**
     * Card reader timed out waiting for a swipe
     */
    void swipeTimedOut();
}
