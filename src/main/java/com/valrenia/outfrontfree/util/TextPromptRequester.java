package com.valrenia.outfrontfree.util;

/**
 * A TextPromptRequester implementor receives the text entered in a text
 * prompt through the textPromptReturned method.
 */
public interface TextPromptRequester {

    /**
     * Receives the text the user entered.
     */
    void textPromptReturned(String string);

}
