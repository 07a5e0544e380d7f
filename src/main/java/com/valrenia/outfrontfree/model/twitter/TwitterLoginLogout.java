/*
 * An activity that runs the three OAuth steps. On create, a worker thread fetches a request token
 * and loads the returned authorise URL in a full-screen WebView. When Twitter redirects to
 * CALLBACK_URL, the WebView client takes the verifier, and a second worker exchanges it for the
 * access token. That token is stored in the default preferences along with the screen name. The
 * static loginLogout chooses between opening this screen and unlinking. A failure at either
 * network step shows a toast and closes the screen without RESULT_OK.
 */
package com.valrenia.outfrontfree.model.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

/**
 * Links a Twitter account (three-legged OAuth 1.0a through signpost, with Twitter's authorise page
 * in a WebView) or unlinks the linked one. A linked account is pref TwitterScreenName plus the
 * token pair Tweet signs with.
 */
public class TwitterLoginLogout extends ActivityWithTransitions {

    static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String TOKEN = "TwitterOAuthToken";
    static final String TOKEN_SECRET = "TwitterOAuthTokenSecret";

    /**
     * Twitter sends the browser here once the user has answered; the WebView catches it.
     */
    static final String CALLBACK_URL = "mmttwitter://callback";

    /**
     * Both steps must use this same consumer and provider. retrieveRequestToken leaves the request
     * token on the consumer, and retrieveAccessToken combines it with the verifier.
     */
    OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
    OAuthProvider provider = new DefaultOAuthProvider("https://api.twitter.com/oauth/request_token",
            "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

    /**
     * Unlinks at once when an account is linked (and tells the requester), otherwise opens the
     * link screen for result; it ends with RESULT_OK once linked.
     */
    public static void loginLogout(Activity activity, int requestCode) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        if (prefs.getString("TwitterScreenName", null) != null) {
            // commit writes synchronously, so the requester already sees the cleared preferences
            // when it is notified. The activity must implement TwitterLoginLogoutRequester, or the
            // cast throws ClassCastException.
            prefs.edit().remove("TwitterScreenName").remove(TOKEN).remove(TOKEN_SECRET).commit();
            ((TwitterLoginLogoutRequester) activity).notifyTwitterStateChanged();
        } else {
            // The caller matches requestCode in its onActivityResult.
            activity.startActivityForResult(new Intent(activity, TwitterLoginLogout.class), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WebView web_view = new WebView(this);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other page itself, including
                // Twitter's sign-in and authorise pages.
                if (!url.startsWith(CALLBACK_URL)) return false;

                // No verifier means the user refused.
                final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                // Finishing without setResult leaves the result at RESULT_CANCELED.
                if (verifier == null) {
                    finish();
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            getAccessToken(verifier);
                        }
                    }).start();
                }
                // Returning true stops the WebView from trying to load the custom-scheme callback.
                return true;
            }
        });
        setContentView(web_view);

        // The token requests are network calls, so they run off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    // This call blocks on the network, then returns the authorise page URL for the
                    // new request token.
                    final String authorise_url = provider.retrieveRequestToken(consumer, CALLBACK_URL);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            web_view.loadUrl(authorise_url);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    failed();
                }
            }
        }).start();
    }

    void getAccessToken(String verifier) {
        try {
            // This call blocks on the network, which is why it runs on the worker thread the
            // WebView client starts.
            provider.retrieveAccessToken(consumer, verifier);

            SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS).edit();
            editor.putString(TOKEN, consumer.getToken());
            editor.putString(TOKEN_SECRET, consumer.getTokenSecret());
            // Twitter's access token reply also names the account.
            editor.putString("TwitterScreenName", provider.getResponseParameters().getFirst("screen_name"));
            editor.commit();

            // RESULT_OK is the only way the caller learns that an account was linked; the
            // requester interface is used only for unlinking.
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            failed();
        }
    }

    void failed() {
        // failed is called from worker threads, so the toast and finish are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(TwitterLoginLogout.this, "Twitter could not be reached. Please try again later.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
