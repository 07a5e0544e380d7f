/*
 * Sends one status update to Twitter's v1.1 statuses/update endpoint. The request is signed with
 * OAuth 1.0a through signpost, using the app's consumer pair and the token pair that
 * TwitterLoginLogout stored. Two entry points lead to the same run method. The two-argument
 * constructor posts a fixed text at once, while prompt shows an editable dialog and starts the
 * post only when the user confirms. In both cases the request runs on a new thread and ends in a
 * TweetRequester call whenever a requester is set.
 */
package com.valrenia.outfrontfree.model.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.valrenia.outfrontfree.model.activity.MMTActivity;

import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

/**
 * Posts a status update for the linked Twitter account (see TwitterLoginLogout), signed with its
 * token, on its own thread.
 */
public class Tweet implements Runnable {

    /**
     * context, text and requester are the only inputs that run reads, so each entry point sets
     * them before it starts the thread.
     */
    Context context;
    String text;
    TweetRequester requester;

    public Tweet() {
    }

    /**
     * Posts text at once. The requesters (the service, Explore) are Contexts, through which the
     * account's token is read.
     */
    public Tweet(String text, TweetRequester requester) {
        // Because of this cast the requester must also be a Context, or construction throws
        // ClassCastException.
        this.context = (Context) requester;
        this.text = text;
        this.requester = requester;
        new Thread(this).start();
    }

    /**
     * Lets the user edit a tweet about act and post it. Safe to call from any thread.
     */
    public void prompt(final Activity activity, final MMTActivity act) {
        // Dialogs have to be built on the UI thread, so both the linked-account check and the
        // dialog are posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                // A stored screen name is what marks an account as linked; without one, nothing is
                // posted.
                if (prefs.getString("TwitterScreenName", null) == null) {
                    Toast.makeText(activity, "Log in to Twitter in Settings first.", Toast.LENGTH_LONG).show();
                    return;
                }

                final EditText edit = new EditText(activity);
                // -1: the activity has no page on the server to link to.
                edit.setText(act.title + (act.activity_id != -1 ? " https://www.service.example/explore/activity/" + act.activity_id : "") + " @serviceexample");

                new AlertDialog.Builder(activity)
                        .setTitle("Tweet")
                        .setView(edit)
                        .setPositiveButton("Tweet", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are set on this same instance before its thread
                                // starts. If the activity is not a TweetRequester, requester keeps
                                // its old value, which is null for a Tweet made with the
                                // no-argument constructor, and then no callback is made.
                                context = activity;
                                text = edit.getText().toString();
                                if (activity instanceof TweetRequester) requester = (TweetRequester) activity;
                                new Thread(Tweet.this).start();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    public void run() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

            OAuthConsumer consumer = new DefaultOAuthConsumer(TwitterLoginLogout.CONSUMER_KEY, TwitterLoginLogout.CONSUMER_SECRET);
            // Missing tokens fall back to empty strings, so the request is still sent and a
            // non-200 reply reports the failure.
            consumer.setTokenWithSecret(prefs.getString(TwitterLoginLogout.TOKEN, ""), prefs.getString(TwitterLoginLogout.TOKEN_SECRET, ""));

            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://api.twitter.com/1.1/statuses/update.json").openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // The body parameter is part of the signature, as in APICall.
            HttpParameters params = new HttpParameters();
            params.put("status", OAuth.percentEncode(text));
            consumer.setAdditionalParameters(params);
            // Signing and the Content-Type header must both come before getOutputStream, which
            // connects and fixes the headers.
            consumer.sign(connection);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream out = connection.getOutputStream();
            out.write(("status=" + OAuth.percentEncode(text)).getBytes("UTF-8"));
            out.close();

            // Only HTTP 200 counts as success; every other code, including other 2xx codes, leads
            // to tweetFailed.
            boolean ok = connection.getResponseCode() == HttpsURLConnection.HTTP_OK;
            connection.disconnect();

            if (requester != null) {
                if (ok) requester.tweeted();
                else requester.tweetFailed();
            }
        } catch (Exception e) {
            // Network and signing errors end the same way as a rejected post.
            e.printStackTrace();
            if (requester != null) requester.tweetFailed();
        }
    }
}
