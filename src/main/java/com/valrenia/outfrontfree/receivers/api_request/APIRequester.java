/*
 * Callback contract for objects awaiting an API call outcome, each identified by its request id.
 */
package com.valrenia.outfrontfree.receivers.api_request;

public interface APIRequester
{
    public String getAPIRequestId();
    public void callReturned(String url, String replyId);
    public void callFailed(String url);
    public void callUnauthorised(String url);
}
