/*
 * Performs one OAuth-signed HTTPS POST on its own thread and reports the outcome to the background
 * service. start arms a ten-minute timer and launches the thread. run signs and sends the request,
 * then passes the reply to callReturned, a 401 to callUnauthorised, or an exception to failed. The
 * timer also calls failed if no reply has succeeded in time. The failed and succeeded flags are
 * shared by the timer and request threads, so a reply that arrives after a timeout is not reported
 * as a success.
 */
package com.valrenia.outfrontfree.model.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

public class APICall implements Runnable {

	public int type;
	private String id;
	private Thread thread;
	private String url;
	HashMap<String, String> params;
	OutFrontBackgroundService service;
	SharedPreferences  prefs;
	OAuthConsumer consumer;
	public boolean failed=false;
	boolean cancelled=false;
	public boolean succeeded=false;
	Timer timeoutTimer;
	APICallQueue queue;
	
	class TimeoutTask extends TimerTask {
	    public void run() {
	    	if (!succeeded) {
	    		Log.v("OutFront","Timeout in API Call");
	    		failed();
	    	}
	    }
	}
	
	/**
	 * Only the thread is created here, and nothing runs until start. Preferences are opened in
	 * multi-process mode so that token values written by another process can be read.
	 */
	public APICall(OutFrontBackgroundService service,String id,String url,HashMap<String, String> params,int type) {
		this.service=service;
		consumer = new DefaultOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		prefs=service.getSharedPreferences(service.getPackageName()+"_preferences", service.MODE_MULTI_PROCESS);
		this.id=id;
		this.url=url;
		this.params=params;
		this.type=type;
		thread=new Thread(this);
		
	}
	
	/**
	 * Only sets a flag. The request still runs, but a successful reply is neither delivered nor
	 * used to remove the call from the queue.
	 */
	public void cancel() {
		cancelled=true;
	}

	/**
	 * Must be called before the request can finish or time out, because failed and the result
	 * paths use the queue set here. 60000*10 ms is ten minutes.
	 */
	public void start(APICallQueue queue) {
		timeoutTimer=new Timer();
		timeoutTimer.schedule(new TimeoutTask(),60000*10);
		this.queue=queue;
		thread.start();
	}
		@Override
		public void run() {
			HttpsURLConnection urlConnection;
			try {
				String token_secret=prefs.getString("oauth_token_secret", ""); 
				String token=prefs.getString("oauth_token", "");
						
				consumer.setTokenWithSecret(token,token_secret);
				
				URL resource = new URL(url);
				urlConnection = (HttpsURLConnection) resource.openConnection();
				String urlParameters=null;
		
				urlConnection.setReadTimeout(30000);
				urlConnection.setConnectTimeout(30000);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
		
				if (params!=null) {
					urlConnection.setRequestMethod("POST");
					HttpParameters oparams=new HttpParameters();
					for (String key : params.keySet()) {
						oparams.put(key, OAuth.percentEncode(params.get(key)));
					}
					
					// The percent-encoded params are added to the signer so that the signature
					// covers the form body.
					consumer.setAdditionalParameters(oparams);
					
					// sign the request
					consumer.sign(urlConnection);
		
					
					// The body is written only after signing, because the signature header must be
					// set before the output stream opens the request.
					urlParameters=getPostDataString(params);
					OutputStream os = urlConnection.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(urlParameters);
					writer.flush();
					writer.close();
					os.close();
				} else {
					urlConnection.setRequestMethod("POST");
					// sign the request
					consumer.sign(urlConnection);
				}
				// A 401 is reported as unauthorised rather than as a failure, and the body is not
				// read.
				if (urlConnection.getResponseCode()==HttpsURLConnection.HTTP_UNAUTHORIZED) {
					timeoutTimer.cancel();
					service.callUnauthorised(id,url);
					queue.removeFromQueue(this);
					return;
				}
				InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				ByteArrayOutputStream bo=new ByteArrayOutputStream();
				byte b[]=new byte[512];
				int r=0;
				while ((r=in.read(b))!=-1) {
					bo.write(b,0,r);
				}
				String reply=new String(bo.toByteArray());
				// If the timer has already called failed, the reply is discarded.
				if (!failed) {
					succeeded=true;
					timeoutTimer.cancel();
					if (!cancelled) {
						service.callReturned(id, url,reply);
						queue.removeFromQueue(this);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed();
			}
		}
	
	/**
	 * Joins URL-encoded key=value pairs with &, so {"q":"a b"} gives "q=a+b". The pair order
	 * follows HashMap iteration, not insertion order.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    for(Map.Entry<String, String> entry : params.entrySet()){
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}


	public void failed() {
		failed=true;
		service.callFailed(id, url);
		queue.removeFromQueue(this);
		timeoutTimer.cancel();
		
	}
	public String toString() {
		return url;
	}

}
