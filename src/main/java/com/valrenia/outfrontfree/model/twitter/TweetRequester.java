/*
 * Implementations must post any UI work back to the main thread.
 */
package com.valrenia.outfrontfree.model.twitter;

/**
 * Told how a Tweet ended. Called on the Tweet's own thread.
 */
public interface TweetRequester {
    public void tweeted();
    public void tweetFailed();
}
