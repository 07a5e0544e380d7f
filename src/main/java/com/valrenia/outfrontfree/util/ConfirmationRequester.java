package com.valrenia.outfrontfree.util;

/**
 * A ConfirmationRequester implementor is notified through confirmedOK or
 * confirmedCancel when the user confirms or cancels a presented dialog.
 */
public interface ConfirmationRequester {

    /**
     * The id tells the requester which dialog was confirmed.
     */
    void confirmedOK(int id);

    /**
     * Receives the same id that confirmedOK would.
     */
    void confirmedCancel(int id);

}
