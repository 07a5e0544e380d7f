/*
 * Shows the online user guide in a WebView and can open it at an anchor passed by the caller. Each
 * load first hides the error panel. It then loads the guide when a network connection is active
 * and shows the error panel otherwise. The WebViewClient hides the progress bar when a page
 * finishes and switches to the error panel on load errors. Tapping refresh shows the progress bar
 * again and repeats the load.
 */
package com.valrenia.outfrontfree.view.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.smoothprogressbar.SmoothProgressBar;

public class Help extends ActivityWithTransitions {

	String hash = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {		
        super.onCreate(savedInstanceState);

        // An optional "__hash" extra, appended to the guide URL as a fragment.
        hash = getIntent().getStringExtra("__hash");
        
        setContentView(R.layout.help);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.help));
        
        WebView web_view = (WebView) findViewById(R.id.web_view);
        // Any load error clears the page and shows the error panel through showError.
        web_view.setWebViewClient(new WebViewClient() {
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		super.onPageFinished(view, url);
                ((SmoothProgressBar)findViewById(R.id.progress)).setVisibility(View.GONE);
        	}
        	@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showError();
			}
		});
        web_view.setVerticalScrollBarEnabled(false);
        web_view.setBackgroundColor(Color.TRANSPARENT);
        
        refresh();        

    }
	
    /**
     * Click handler: shows the progress bar again, since onPageFinished or showError hides it, and
     * then reloads.
     */
    public void refresh(View view) {
        ((SmoothProgressBar)findViewById(R.id.progress)).setVisibility(View.VISIBLE);	    	
        refresh();
    }

    public void refresh(){
	    	
        ((LinearLayout)findViewById(R.id.error)).setVisibility(View.GONE);	
        
	    if (isNetworkAvailable()){

	        WebView web_view = (WebView) findViewById(R.id.web_view);
	        // With hash "abc" the URL ends in "#abc"; without a hash, the plain guide URL is used.
	        web_view.loadUrl(hash!=null ? "https://www.trailsite.example/user-guide/android/#"+hash : "https://www.trailsite.example/user-guide/android");
	        
	    } else {
	    		    	
	    	showError();
	    	
	    }
	    	
    }
	
    public void showError(){

        WebView web_view = (WebView) findViewById(R.id.web_view);
        // Loading empty HTML clears whatever page was shown before.
        web_view.loadData("", "text/html", "utf-8");

        ((LinearLayout)findViewById(R.id.error)).setVisibility(View.VISIBLE);	
        ((SmoothProgressBar)findViewById(R.id.progress)).setVisibility(View.GONE);	
    	
    }
	
    public void back(View view){
        finish();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Needs an active network that is connected. No active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	@Override
	public boolean onSearchRequested() {
		
		// Returning false turns off the search key for this screen.
		return false;
		
	}
	
}
