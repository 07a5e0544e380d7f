/*
 * Shows a recorded activity's route on a map and, while the activity is not complete, extends it
 * by polling the server for newer locations. onCreate takes the activity from the application.
 * onStart draws a complete route at once; for an incomplete one it binds the background service
 * and registers a broadcast receiver, and the first service connection runs setupScreen.
 * getLatestTrackData queues a request through the service, and the reply reaches callReturned,
 * which reads it on the UI thread, adds the points to the map or builds the map from them, and
 * schedules the next poll five seconds later, as callFailed also does. onStop cancels the pending
 * poll and unbinds, while map, last_timestamp and screen_setup carry state across these callbacks.
 */
package com.valrenia.outfrontfree.view.explore.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.receivers.api_request.APIRequestReturnedReceiver;
import com.valrenia.outfrontfree.receivers.api_request.APIRequester;
import com.valrenia.outfrontfree.services.background.IOutFrontBackgroundService;
import com.valrenia.outfrontfree.services.background.OutFrontBackgroundService;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;
import com.valrenia.outfrontfree.view.component.map.Map;
import com.valrenia.outfrontfree.view.component.map.MapListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Replay extends ActivityWithTransitions implements MapListener, APIRequester{

    /**
     * Activity being replayed, taken from the application in onCreate; when it is null onStart
     * only calls super, so no service is bound and no map is drawn.
     */
    MMTActivity activity;
    Map map;
    String map_type;
    /**
     * Timestamp of the newest point known so far; it is sent, truncated to int, as from_time, and
     * callReturned overwrites it with each point it reads so the next poll starts from the last
     * point received.
     */
    double last_timestamp;
    /**
     * Holds the single pending poll; each schedule cancels the old Timer first, so at most one
     * retry waits at a time.
     */
    Timer timer;
    APIRequestReturnedReceiver apiRequestReturnedReceiver;
    /**
     * Set by the first service connection so reconnections after a later onStart do not rerun
     * setupScreen; the complete-activity path in onStart calls setupScreen without setting it.
     */
    boolean screen_setup = false;

    // setup the background service
    private IOutFrontBackgroundService outfrontBackgroundService;
    /**
     * Records that bindService was called so unbind calls unbindService only once per bind.
     */
    private boolean outfrontBackgroundServiceBound = false;
    /**
     * Setup for an incomplete activity waits for this callback because getLatestTrackData needs
     * the service interface; the first connection runs setupScreen and later ones only refresh
     * outfrontBackgroundService.
     */
    private ServiceConnection outfrontBackgroundServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            outfrontBackgroundService = IOutFrontBackgroundService.Stub.asInterface(service);
            if (!screen_setup){
                setupScreen();
                screen_setup = true;
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            outfrontBackgroundService = null;
        }
    };

    /**
     * Binds the service and registers a receiver for the returned and failed API broadcasts,
     * through which callReturned and callFailed are reached; on O and later the flag argument is
     * passed explicitly. Each call creates and registers a new receiver, and unbind releases the
     * current one.
     */
    public void bind(){
        // Bind to the background service
        bindService(new Intent(Replay.this, OutFrontBackgroundService.class), outfrontBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
        outfrontBackgroundServiceBound = true;

        apiRequestReturnedReceiver = new APIRequestReturnedReceiver();
        apiRequestReturnedReceiver.registerRequester(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrenia.outfrontfree.apicall.returned");
        filter.addAction("com.valrenia.outfrontfree.apicall.failed");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            registerReceiver(apiRequestReturnedReceiver, filter, Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(apiRequestReturnedReceiver, filter);
        }
    }

    public void unbind(){
        // Unbind from the background service
        if (outfrontBackgroundServiceBound) {
            unbindService(outfrontBackgroundServiceConnection);
            outfrontBackgroundServiceBound = false;
        }

        apiRequestReturnedReceiver.unregisterRequester(this);
        // Unregistering is wrapped because unregisterReceiver throws IllegalArgumentException for
        // a receiver that is not registered; the exception is only printed.
        try{unregisterReceiver(apiRequestReturnedReceiver);}catch(Exception e){e.printStackTrace();};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replay);
        Util.requestStoragePermissions(this);
        // The activity is handed over through the application object rather than the Intent;
        // onStart checks it for null.
        activity = ((OutFrontApp)getApplication()).getPassedActivity();
    }

    /**
     * Complete activities draw the whole stored route. For an incomplete one the last stored
     * location decides: a latitude other than -999 builds the map from the stored points and polls
     * from that point's timestamp, while -999 leaves the map unbuilt and polls from 0 so the first
     * reply builds it. The incomplete path requires a non-empty locations list.
     */
    public void setupScreen(){
        // setup the map
        if(activity.complete){
            setupMap(activity.locations, true);
        }else{
            // find the last location
            MMTLocation last = activity.locations.get(activity.locations.size() - 1);
            if(last.lat != -999){
                setupMap(activity.locations, false);
                last_timestamp = last.timestamp;
            }else{
                last_timestamp = 0;
            }
            // grab the latest data
            getLatestTrackData();
        }
    }

    /**
     * Builds the map only while map is null, so later calls ignore their locations; both branches
     * read the first element, so locations must not be empty. A complete route is centred on its
     * first point and drawn as one track; a partial one is centred on its last point, added point
     * by point and given a start marker at the first point.
     */
    public void setupMap(ArrayList<MMTLocation> locations, boolean draw_complete_route){

        if(map == null){
            map = (Map)findViewById(R.id.map);
            map.setVisibility(View.VISIBLE);
            map.setListener(this);
            map.getController().setZoom(17);
            map.setMultiTouchControls(true);

            // Reads the map type from the preference file named after the package plus
            // _preferences, defaulting to osm; toggleMap later changes map_type without writing it
            // back.
            SharedPreferences sp = getSharedPreferences(this.getPackageName() + "_preferences", MODE_MULTI_PROCESS);
            map_type = sp.getString("Map", "osm");
            map.setMapType(map_type);

            if(activity.photo_count > 0){
                map.addPhotoMarkers(activity.photos, activity.activity_id, this);
            }
            if(draw_complete_route){
                // draw the complete route
                MMTLocation first = locations.get(0);
                map.centreOn(first.lat, first.lng, false, false);
                map.addRouteFromTrack(locations, false);
            }else {
                // draw the locations we have at the moment
                MMTLocation last = locations.get(locations.size() - 1);
                map.centreOn(last.lat, last.lng, true, false);

                for (int i = 0; i < locations.size(); i++) {
                    map.addToPath(locations.get(i).lat, locations.get(i).lng);
                }
                // marker for the start loc
                map.addStartMarker(locations.get(0).lat, locations.get(0).lng);
            }
        }
    }

    /**
     * Posts activity_id, data_type loc and from_time to the service's queue under this screen's
     * request id; from_time is last_timestamp cut to an int, so 1712.9 is sent as 1712. Any
     * exception, including a null service before connection or after disconnection, falls to the
     * catch and retries in five seconds.
     */
    public void getLatestTrackData(){

        try{
            ArrayList<String> post_names = new ArrayList<>();
            post_names.add("activity_id");
            post_names.add("data_type");
            post_names.add("from_time");
            ArrayList<String> post_data = new ArrayList<>();
            post_data.add("" + activity.activity_id);
            post_data.add("loc");
            post_data.add("" + (int) last_timestamp);
            outfrontBackgroundService.addAPIRequest(getAPIRequestId(), Util.getAPIURL("https://api.fitness-service.example/api2/getActivity"), post_names, post_data, 3);
        }catch(Exception e){
            // schedule this to retry
            scheduleGetLatestTrackData();
        }
    }

    /**
     * Cancels any pending poll and schedules one getLatestTrackData call 5000 ms later on a fresh
     * Timer, since a cancelled Timer cannot take new tasks. The task runs on the Timer's own
     * thread, not the UI thread.
     */
    public void scheduleGetLatestTrackData(){
        if(timer != null){
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                getLatestTrackData();
            }
        }, 5000);
    }
    @Override
    public void onStart(){

        if(activity == null){
            super.onStart();
            return;
        }

        // A completed activity needs no service, so it is drawn at once. Once screen_setup is
        // true, a later onStart rebinds and restarts polling for an incomplete activity.
        if(!screen_setup){
            // First start of an incomplete activity only binds; setupScreen then runs from
            // onServiceConnected.
            if(!activity.complete){
                bind();
            }else{
                setupScreen();
            }
        }else if(!activity.complete){
            bind();
            scheduleGetLatestTrackData();
        }

        super.onStart();
    }

    /**
     * Cancels the pending poll and unbinds only when the service interface is set; a later onStart
     * rebinds and schedules polling again.
     */
    public void onStop(){
        if(timer != null){
            timer.cancel();
        }

        if(outfrontBackgroundService != null){
            unbind();
        }
        super.onStop();
    }

    @Override
    public void mapReady() {

    }

    @Override
    public void mapMoved() {

    }

    @Override
    public void mapTouched() {

    }

    @Override
    public void mapReleased() {

    }

    @Override
    public void orientationChanged(Map map) {
        // Rotates the compass dial to match the map's orientation.
        setCompassOrientation(map.getMapOrientation());
    }

    @Override
    public boolean onSearchRequested(){
        return false;
    }

    /**
     * Resets the map orientation and turns the dial back to 0 degrees.
     */
    public void toggleCompass(View view){
        map.resetOrientation();
        setCompassOrientation(0);
    }

    /**
     * Rotates the dial image about its centre by the given degrees; a 120 by 120 pixel dial turns
     * about (60, 60), with integer division for odd sizes.
     */
    public void setCompassOrientation(float orientation){
        ImageView compass_dial = (ImageView)findViewById(R.id.compass_dial);
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation, compass_dial.getWidth() / 2, compass_dial.getHeight() / 2);
        compass_dial.setImageMatrix(matrix);
        compass_dial.setImageDrawable(getDrawable(R.drawable.compass_dial));
    }

    /**
     * Shows the map types as a single-choice dialog with their localized names; choosing one sets
     * map_type and applies it to the map if the map exists.
     */
    public void toggleMap(View view){
        final String[] values = this.getResources().getStringArray(R.array.map_types);
        String[] localized_names = Util.createLocalizedArrayFromArray(this, values);
        // find the selected item
        int selected = values.length;
        for(int i=0; i < values.length; i++){
            if(values[i].equals(map_type)){
                selected = i;
                i = values.length; // to get out of the loop
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(localized_names, selected, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                map_type = values[item];
                if(map != null) {
                    map.setMapType(map_type);
                }
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void callFailed(String url) {
        // A failed call retries the poll after five seconds.
        scheduleGetLatestTrackData();
    }

    @Override
    public void callReturned(String url, final String reply_id) {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = "";
                try{
                    data = outfrontBackgroundService.getAPIRequestReply(reply_id);
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                try{
                    JSONObject response = new JSONObject(data);
                    if(response.has("locs")){
                        ArrayList<MMTLocation> new_locs = new ArrayList<>();

                        JSONArray locs = (JSONArray) response.get("locs");
                        double lat = 0;
                        double lng = 0;
                        // Each point updates last_timestamp; a point without lat or lng keeps the
                        // previous value, starting from 0.
                        for(int i = 0; i < locs.length(); i++){
                            JSONObject data_point = (JSONObject)locs.get(i);
                            int this_timestamp = ((Integer)data_point.get("timestamp"));
                            last_timestamp = this_timestamp;
                            if(data_point.has("lat")){
                                // A whole-number coordinate comes out of org.json as an Integer,
                                // so the Double cast fails and the Integer path converts it.
                                try{
                                    lat = ((Double)data_point.get("lat"));
                                }catch(ClassCastException e){
                                    int lat_i =((Integer)data_point.get("lat"));
                                    lat = (double)lat_i;
                                }
                            }
                            if(data_point.has("lng")){
                                try{
                                    lng= ((Double)data_point.get("lng"));
                                }catch(ClassCastException e){
                                    int lng_i =((Integer)data_point.get("lng"));
                                    lng = (double)lng_i;
                                }
                            }
                            // While the map is unbuilt the points are collected and then passed to
                            // setupMap, which builds the map centred on the last of them;
                            // otherwise each point extends the drawn path.
                            if(map==null){
                                // collect the locations until the map is set up
                                new_locs.add(new MMTLocation(0, 0, lat, lng, 0));
                            }else{
                                map.addToPath(lat, lng);
                            }
                        }
                        if(!new_locs.isEmpty()){
                            setupMap(new_locs, false);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

                scheduleGetLatestTrackData();
            }
        });
    }

    @Override
    public void callUnauthorised(String url) {

    }

    /**
     * The same id is attached to every request from getLatestTrackData; Object.toString gives the
     * class name and hash code of this instance.
     */
    @Override
    public String getAPIRequestId()
    {
        return this.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When WRITE_EXTERNAL_STORAGE is granted for request code 954 the activity is recreated so
        // it starts again with the permission.
        switch(requestCode) {
            // storage permission request
            case 954:
                for(int i=0; i < permissions.length; i++){
                    if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            recreate();
                        }
                    }
                }
                break;
        }
    }
}
