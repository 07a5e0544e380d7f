/*
 * Only loginLogout calls this, right after it clears the stored name and token pair.
 */
package com.valrenia.outfrontfree.model.twitter;

/**
 * Told when the linked Twitter account has been removed; after a link the login screen's RESULT_OK
 * tells the caller instead.
 */
public interface TwitterLoginLogoutRequester {
    public void notifyTwitterStateChanged();
}
