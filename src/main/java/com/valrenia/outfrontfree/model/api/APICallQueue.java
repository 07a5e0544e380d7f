/*
 * Runs queued API calls one at a time. A background thread polls every 200 ms and starts the head
 * call when none is active, then waits until that call removes itself through
 * removeFromQueue(APICall), which clears the active flag.
 */
package com.valrenia.outfrontfree.model.api;

import java.util.ArrayList;

public class APICallQueue implements Runnable {
	boolean running=false;
	Thread thread;
	ArrayList<APICall> queue;
	APICall activeCall;
	boolean calling=false;
	
	public APICallQueue() {
		queue=new ArrayList<APICall>();
		running=true;
		thread=new Thread(this);
		thread.start();
	}
	public void addToQueue(APICall c) {
		queue.add(c);
	}
	@Override
	public void run() {
		while (running) {
			try {
				if (!calling && (queue.size()>0)) {
					calling=true;
					activeCall=queue.get(0);
					activeCall.start(this);
				} 
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Drops every queued call of the given type. If the active call is among them, it is cancelled
	 * and the slot is freed so the next call can start.
	 */
	public void removeFromQueue(int type) {
		ArrayList<APICall> toRemove=new ArrayList<APICall>();
		for (int i=0;i<queue.size();i++) {
			APICall c=queue.get(i);
			if (c.type==type) {
				if (c==activeCall) {
					c.cancel();
					calling=false;
					activeCall=null;
				}
				toRemove.add(c);
			}
		}
		for (int i=0;i<toRemove.size();i++) {
			queue.remove(toRemove.get(i));
		}
	}
	public void clearQueue() {
		queue.clear();
		
	}
	public void removeFromQueue(APICall call) {
		queue.remove(call);
		activeCall=null;
		calling=false;
	}
	public void stop() {
		running=false;
	}
}
