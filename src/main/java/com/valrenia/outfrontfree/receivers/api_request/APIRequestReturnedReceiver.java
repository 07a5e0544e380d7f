/*
 * Routes API-call completion broadcasts to the registered APIRequester whose id matches the
 * intent's "__id" extra. Requesters are held through weak references, so registering one does not
 * keep it alive, and clean() drops cleared references before each register, unregister and
 * receive. onReceive picks the callback by action: returned passes the URL and "__reply_id", while
 * failed and unauthorised pass only the URL. Other actions and unknown ids are ignored.
 */
package com.valrenia.outfrontfree.receivers.api_request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class APIRequestReturnedReceiver extends BroadcastReceiver
{
    /**
     * Counter shared by all instances; only the owner constructor increments it, so ids start at 1
     * and the no-argument constructor leaves id at 0.
     */
    private static int count = 0;
    private int id;
    Class owner;

    /**
     * Weak references let requesters be collected without unregistering; entries may point to null
     * until clean() removes them.
     */
    ArrayList<WeakReference<APIRequester>> requesters = new ArrayList<WeakReference<APIRequester>>();

    public APIRequestReturnedReceiver()
    {
        super();
    }

    public APIRequestReturnedReceiver(Class owner)
    {
        super();

        this.owner = owner;
        id = ++count;
    }

    @Override
    public String toString()
    {
        // Without an owner, which is the case for the no-argument constructor, this falls back to
        // Object's default string.
        if (owner == null)
        return super.toString();
        else return "APIRequestReturnedReceiver created by " + this.owner + ": " + this.id;
    }

    public void registerRequester(APIRequester requester)
    {
        this.clean();
        requesters.add(new WeakReference<APIRequester>(requester));
    }

    public boolean unregisterRequester(APIRequester requester)
    {
        this.clean();

        for (int i=0;i<requesters.size();i++)
        {
            WeakReference<APIRequester> ref = requesters.get(i);
            APIRequester r = ref.get();

            // Matching is by request id, not identity, so a different object with the same id also
            // matches; only the first live match is removed per call.
            if ((r != null) && (r.getAPIRequestId().equals(requester.getAPIRequestId())))
            {
                requesters.remove(ref);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.clean();

        // A missing "__id" extra gives null, which equals no requester id, so the broadcast is
        // dropped.
        String requesterId = intent.getStringExtra("__id");

        APIRequester requester = this.get(requesterId);

        if (requester != null)
        {
            String url = intent.getStringExtra("__url");

            if (intent.getAction().equals("com.valrenia.outfrontfree.apicall.returned"))
            {
                String replyId = intent.getStringExtra("__reply_id");
                requester.callReturned(url, replyId);
            }
            else if (intent.getAction().equals("com.valrenia.outfrontfree.apicall.failed"))
            {
                requester.callFailed(url);
            }
            else if (intent.getAction().equals("com.valrenia.outfrontfree.apicall.unauthorised"))
            {
                requester.callUnauthorised(url);
            }
        }
    }

    private APIRequester get(String requesterId)
    {
        // Returns the first live requester with that id; if several share an id, the later ones
        // never receive callbacks.
        for (int i=0;i<requesters.size();i++)
        {
            APIRequester r = requesters.get(i).get();

            if ((r != null) && (r.getAPIRequestId().equals(requesterId)))
            {
                return r;
            }
        }

        return null;
    }

    private void clean()
    {
        // Dead references are collected first and removed afterwards, so the list is not shrunk
        // while it is being indexed.
        ArrayList<WeakReference<APIRequester>> toRemove = new ArrayList<WeakReference<APIRequester>>();

        for (int i=0;i<this.requesters.size();i++)
        {
            WeakReference<APIRequester> ref = requesters.get(i);

            if (ref.get() == null)
            {
                toRemove.add(ref);
            }
        }

        requesters.removeAll(toRemove);
    }
}
