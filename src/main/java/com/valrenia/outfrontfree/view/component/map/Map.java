/*
 * Extends an osmdroid MapView to show a recorded track, a planned route with start and end
 * markers, the live location with a bearing arrow, and photo markers loaded in the background. The
 * tile source and line colours come from the "Map" shared preference (default "osm"), which is
 * read when the first track, route or location marker is created; setMapType then recolours any
 * existing lines to suit that base map. A custom rotation overlay only lets a two-finger twist
 * rotate the map once it passes 10 degrees. Touches, layout passes and rotation are reported to a
 * single MapListener. The route and track methods share the startMarker and endMarker fields, so
 * each new drawing overwrites the previous references.
 */
package com.valrenia.outfrontfree.view.component.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Photo;
import com.valrenia.outfrontfree.model.route.RouteLocation;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.remotepage.RemotePage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;

public class Map extends MapView
{
    Context context;
    /**
     * track holds the recorded or live path; route is drawn over route_outline, a wider white
     * line, so the route reads against any base map. All three are created lazily on first use and
     * then reused, their points cleared between drawings.
     */
    TrackOverlay track, route, route_outline;
    /**
     * currentLocation and bearing stay null until centreOn creates them with showLocation set; the
     * update methods do nothing while they are null.
     */
    Marker startMarker, endMarker, currentLocation, bearing;
    /**
     * Lets the first centreOn jump straight to the point, while later calls animate.
     */
    boolean first_point=true;
    boolean listenerNotified;

    MapListener listener;

    public Map(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context=context;

        // Scales tiles to screen density so map text stays readable on high-density displays.
        setTilesScaledToDpi(true);
        listenerNotified=false;


        setBuiltInZoomControls(false);

        // osmdroid sends this user agent with every tile request.
        Configuration.getInstance().setUserAgentValue("ExampleApp");

        // startAngle, first and rotating track one two-finger gesture across successive touch
        // events, so they live in this anonymous subclass rather than on Map.
        final RotationGestureOverlay mRotationGestureOverlay = new RotationGestureOverlay(this)
        {
            float angle=0;

            double startAngle=0;

            boolean rotating=false;

            boolean first=true;

            @Override
            public void onRotate(final float deltaAngle)
            {
                if (!rotating)
                {
                    return;
                }
                if (listener != null)
                {
                    listener.orientationChanged(Map.this);
                }
                super.onRotate(deltaAngle);
            }

            @Override
            public boolean onTouchEvent(final MotionEvent event, final MapView mapView)
            {
                if ((event.getPointerCount() != 2))
                {
                    if (event.getPointerCount() == 1)
                    {
                        first = true;
                        rotating = false;
                    }
                }
                if (event.getPointerCount() == 2)
                {
                    float[] x = new float[2];
                    float[] y = new float[2];
                    for(int i = 0; i < event.getPointerCount(); i++) {
                        x[i] = event.getX(i);
                        y[i] = event.getY(i);
                    }

                    // Angle of the line from pointer 0 to pointer 1, in degrees from -180 to 180.
                    double angle = Math.atan2(y[1] - y[0], x[1] - x[0]) * 180 / Math.PI;
                    if (first)
                    {
                        // The first two-finger event fixes the reference angle for the whole
                        // gesture.
                        startAngle = angle;
                        first = false;
                    }

                    // Rotation only starts once the two fingers have turned more than 10 degrees
                    if ((startAngle - angle > 10) || (startAngle - angle < -10) || rotating)
                    {
                        // Once set, rotating stays true for the rest of the gesture, even if the
                        // fingers turn back. For example, with startAngle 30 and a current angle
                        // of 42 the difference is -12, so rotating latches on.
                        rotating = true;
                    }
                    else
                    {
                        rotating = false;
                    }
                }

                super.onTouchEvent(event,mapView);
                // Returning false leaves the event unconsumed, so the map's own pan and pinch-zoom
                // handling still receives it.
                return false;
            }
        };
        mRotationGestureOverlay.setEnabled(true);

        setMultiTouchControls(true);

        getOverlays().add(mRotationGestureOverlay);
    }

    public void setOrientation(float orientation)
    {
        // Keeps the centre and zoom and animates only the rotation over 200 ms. The bearing arrow
        // is then realigned against the map's orientation.
        getController().animateTo(getMapCenter(),getZoomLevelDouble(), 200L, orientation);

        updateBearing(orientation);
    }

    public void resetOrientation()
    {
        getController().animateTo(getMapCenter(),getZoomLevelDouble(), 200L, 0F);
    }

    /**
     * Replaces the whole track with the given locations and adds a start marker only, with no end
     * marker. On the satellite base map the track is orange, elsewhere track_dark. When the list
     * is empty, the track is cleared and no marker is placed.
     */
    public void addExistingTrack(ArrayList<MMTLocation> locations)
    {
        if (track == null)
        {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName()+"_preferences",Context.MODE_MULTI_PROCESS );
            String basemap=sharedPref.getString("Map","osm");
            if (basemap.equals("satellite"))
            {
                track=new TrackOverlay(Color.rgb(251,159,0),3,context);
            }
            else
            {
                track = new TrackOverlay(getResources().getColor(R.color.track_dark), 3,context);
            }
            getOverlays().add(track);
        }
        else
        {
            track.clearPath();

            getOverlays().remove(startMarker);
            getOverlays().remove(endMarker);
        }

        for (int i=0; i<locations.size(); i++)
        {
            MMTLocation location=locations.get(i);

            // Degrees are stored as integer microdegrees, truncated toward zero, e.g. 51.5074
            // becomes 51507400.
            track.addPoint((int)(location.lat*1E6),(int)(location.lng*1E6));
        }

        invalidate();

        if (locations.size() > 0)
        {
            MMTLocation startLocation = locations.get(0);

            startMarker = new Marker(this,null);
            startMarker.setInfoWindow(null);
            startMarker.setIcon(getResources().getDrawable(R.drawable.start_marker));
            startMarker.setPosition(new GeoPoint(startLocation.lat, startLocation.lng));

            if (startMarker != null)
            {
                getOverlays().remove(startMarker);
            }
            getOverlays().add(startMarker);


        }


    }

    /**
     * Draws a finished activity as a route. An empty list returns before anything changes, leaving
     * the previous route on the map. The colour is mmt_blue when indoor, track_light on satellite,
     * and track_dark otherwise.
     */
    public void addRouteFromTrack(ArrayList<MMTLocation> locations, boolean indoor)
    {
        if (locations.isEmpty())
        {
            return;
        }

         if (route == null)
        {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
            String basemap=sharedPref.getString("Map","osm");
            // Applies the stored base map before the first route is drawn.
            setMapType(basemap);
            if (indoor)
            {
                route = new TrackOverlay(getResources().getColor(R.color.mmt_blue), 3, context);
            }
            else if (basemap.equals("satellite"))
            {
                route = new TrackOverlay(getResources().getColor(R.color.track_light), 3, context);
            }
            else
            {
                route = new TrackOverlay(getResources().getColor(R.color.track_dark), 3, context);
            }

            route_outline = new TrackOverlay(Color.WHITE, 7, context);
            // The outline goes in first so the thinner route is painted on top of it.
            getOverlays().add(route_outline);

            getOverlays().add(route);
        }
        else
        {
            route.clearPath();

            route_outline.clearPath();

            getOverlays().remove(startMarker);
            getOverlays().remove(endMarker);
        }

        // Only every third point is drawn, at indices 0, 3, 6 and so on. With 10 points the
        // indices are 0, 3, 6 and 9, so the last point is included. With 9 points the line stops
        // at index 6, while the end marker still sits on index 8.
        for (int i=0; i<locations.size(); i=i+3)
        {
            MMTLocation location=locations.get(i);

            route.addPoint((int)(location.lat*1E6),(int)(location.lng*1E6));
            route_outline.addPoint((int)(location.lat*1E6),(int)(location.lng*1E6));
        }


        MMTLocation startLocation=locations.get(0);

        startMarker = new Marker(this,null);
        startMarker.setInfoWindow(null);
        startMarker.setIcon(getResources().getDrawable(R.drawable.start_marker));
        startMarker.setPosition(new GeoPoint(startLocation.lat, startLocation.lng));

        if (startMarker != null)
        {
            getOverlays().remove(startMarker);
        }
        getOverlays().add(startMarker);


        MMTLocation endLocation=locations.get(locations.size()-1);

        endMarker=new Marker(this,null);
        endMarker.setInfoWindow(null);
        endMarker.setIcon(getResources().getDrawable(R.drawable.end_marker));
        endMarker.setPosition(new GeoPoint(endLocation.lat, endLocation.lng));

        if (endMarker != null)
        {
            getOverlays().remove(endMarker);
        }
        getOverlays().add(endMarker);

    }

    /**
     * Works like addRouteFromTrack for planned route points, but always in mmt_blue, keeping only
     * every third point in the line.
     */
    public void addRoute(ArrayList<RouteLocation> locations)
    {
        if (locations.size() == 0)
        {
            return;
        }

        if (route == null)
        {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
            String basemap=sharedPref.getString("Map","osm");
            setMapType(basemap);

            route = new TrackOverlay(getResources().getColor(R.color.mmt_blue), 3, context);

            route_outline = new TrackOverlay(Color.WHITE, 7, context);
            getOverlays().add(route_outline);

            getOverlays().add(route);
        }
        else
        {
            route.clearPath();

            route_outline.clearPath();
        }

        for (int i=0; i<locations.size(); i=i+3)
        {
            RouteLocation location=locations.get(i);

            route.addPoint((int)(location.lat*1E6),(int)(location.lng*1E6));
            route_outline.addPoint((int)(location.lat*1E6),(int)(location.lng*1E6));
        }


        RouteLocation startLocation=locations.get(0);

        startMarker = new Marker(this,null);
        startMarker.setInfoWindow(null);
        startMarker.setIcon(getResources().getDrawable(R.drawable.start_marker));
        startMarker.setPosition(new GeoPoint(startLocation.lat, startLocation.lng));

        if (startMarker != null)
        {
            getOverlays().remove(startMarker);
        }
        getOverlays().add(startMarker);


        RouteLocation endLocation=locations.get(locations.size()-1);

        endMarker=new Marker(this,null);
        endMarker.setInfoWindow(null);
        endMarker.setIcon(getResources().getDrawable(R.drawable.end_marker));
        endMarker.setPosition(new GeoPoint(endLocation.lat, endLocation.lng));

        if (endMarker != null)
        {
            getOverlays().remove(endMarker);
        }
        getOverlays().add(endMarker);

    }

    /**
     * Takes both route lines off the map but keeps the route fields and the start and end markers.
     */
    public void removeRoute()
    {
        if (route == null)
        {
            return;
        }

        getOverlays().remove(route);
        getOverlays().remove(route_outline);
    }

    /**
     * Adds a separate start marker and overwrites the startMarker field, so a later route redraw
     * removes this marker rather than any earlier one.
     */
    public void addStartMarker(double startLatitude, double startLongitude)
    {
        startMarker = new Marker(this,null);
        startMarker.setInfoWindow(null);
        startMarker.setIcon(getResources().getDrawable(R.drawable.start_marker));
        startMarker.setPosition(new GeoPoint(startLatitude, startLongitude));
        getOverlays().add(startMarker);

        invalidate();
    }

    /**
     * Runs on a new thread because each marker image is fetched over the network, which Android
     * forbids on the main thread.
     */
    public void addPhotoMarkers(ArrayList<Photo> photos, int activity_id, Activity activity)
    {
        Thread t = new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        for (int i = 0; i < photos.size(); i++)
                                        {
                                            Photo photo = photos.get(i);

                                            // A latitude of exactly 0 is taken to mean the photo
                                            // has no location, so it gets no marker.
                                            if (photo.lat != 0)
                                            {
                                                try
                                                {
                                                    Marker marker = new Marker(Map.this, null);
                                                    marker.setPosition(new GeoPoint(photo.lat, photo.lng));

                                                    InputStream in = (InputStream) new URL("https://www.app-host.example/assets/php/photo-marker.php?photo_id="+photo._id).getContent();
                                                    Bitmap bitmap = BitmapFactory.decodeStream(in);

                                                    // The fetched image is scaled to
                                                    // Util.getScaledPixels of 40 by 50 for the marker
                                                    // icon.
                                                    BitmapDrawable icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, Util.getScaledPixels(40, activity), Util.getScaledPixels(50, activity), true));

                                                    // Anchoring at the bottom centre puts the icon's
                                                    // lower edge on the photo's position.
                                                    marker.setAnchor(0.5F, 1F);
                                                    marker.setIcon(icon);
                                                    marker.setInfoWindow(null);
                                                    marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
                                                    {
                                                        public boolean onMarkerClick(org.osmdroid.views.overlay.Marker marker, org.osmdroid.views.MapView mapView)
                                                        {
                                                            // Any photo marker opens the same RemotePage, which
                                                            // lists the activity's photos.
                                                            Intent photos=new Intent(activity,RemotePage.class);

                                                            photos.putExtra("__passed_title_id",R.string.photos);

                                                            SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName()+"_preferences",Context.MODE_MULTI_PROCESS );
                                                            // The member id falls back to -1 when none is
                                                            // stored, and the path is built with that value.
                                                            int member_id=sharedPref.getInt("member_id",-1);

                                                            photos.putExtra("__passed_path","https://www.app-host.example/iP/activity_photos/"+ (Locale.getDefault().getLanguage())+"/"+activity_id+"/"+member_id);

                                                            photos.putExtra("__passed_help_anchor","a2199086");

                                                            activity.startActivity(photos);

                                                            // Returning true consumes the click.
                                                            return true;
                                                        }
                                                    });

                                                    getOverlays().add(marker);
                                                }
                                                catch (Exception e)
                                                {
                                                    // A failed download or decode skips only this photo;
                                                    // the loop carries on with the rest.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }
        );

        t.start();
    }

    /**
     * Adds a point to the live track and moves the location and bearing markers along with it. It
     * does nothing until a track exists, which addExistingTrack or centreOn with showLocation
     * creates.
     */
    public void addToPath(double latitude, double longitude)
    {
        if (track == null)
        {
            return;
        }

        track.addPoint((int)(latitude*1E6),(int)(longitude*1E6));

        if (currentLocation != null)
        {
            currentLocation.setPosition(new GeoPoint(latitude, longitude));
        }

        if (bearing != null)
        {
            bearing.setPosition(new GeoPoint(latitude, longitude));
        }

        invalidate();
    }

    /**
     * The first call jumps to the point and later calls animate to it. The showBearing flag only
     * matters on the call that first creates the location marker.
     */
    public void centreOn(double latitude, double longitude, boolean showLocation, boolean showBearing)
    {
        if (first_point)
        {
            getController().setCenter(new GeoPoint(latitude, longitude));
        }
        else
        {
            getController().animateTo(new GeoPoint(latitude, longitude));
        }

        first_point=false;

        if (showLocation)
        {
            if (currentLocation == null)
            {
                SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
                String basemap=sharedPref.getString("Map","osm");
                // Applies the stored base map when location display first starts.
                setMapType(basemap);

                currentLocation = new Marker(this,null);
                currentLocation.setInfoWindow(null);
                currentLocation.setIcon(getResources().getDrawable(R.drawable.current_location));
                currentLocation.setPosition(new GeoPoint(latitude, longitude));
                if (showBearing)
                {
                    bearing = new Marker(this,null);
                    bearing.setInfoWindow(null);
                    bearing.setIcon(getResources().getDrawable(R.drawable.tracking_bearing));
                    bearing.setPosition(new GeoPoint(latitude, longitude));
                }

                // A track is also created here if none exists, so addToPath has something to draw
                // on.
                if (track == null)
                {
                    if (basemap.equals("satellite"))
                    {
                        track=new TrackOverlay(Color.rgb(251,159,0),3,context);
                    }
                    else
                    {
                        track = new TrackOverlay(getResources().getColor(R.color.track_dark), 3,context);
                    }
                    getOverlays().add(track);
                }

                if (showBearing)
                {
                    getOverlays().add(bearing);
                }
                // currentLocation is added after bearing so the location dot draws above the
                // arrow.
                getOverlays().add(currentLocation);

                invalidate();
            }
            else
            {
                currentLocation.setPosition(new GeoPoint(latitude, longitude));
                if (bearing != null)
                {
                    bearing.setPosition(new GeoPoint(latitude, longitude));
                }

                invalidate();
            }
        }
    }

    /**
     * Does nothing until centreOn has created the location marker.
     */
    public void updateCurrentLocation(double latitude, double longitude)
    {
        if (currentLocation == null)
        {
            return;
        }

        currentLocation.setPosition(new GeoPoint(latitude, longitude));
        if (bearing != null)
        {
            bearing.setPosition(new GeoPoint(latitude, longitude));
        }

        invalidate();
    }

    public void updateBearing(float newBearing)
    {
        if (bearing == null)
        {
            return;
        }

        // The arrow's rotation is relative to the map, so the map's own orientation is subtracted
        // from the bearing.
        float offset=newBearing-getMapOrientation();

        // Rounds up to a multiple of 5. A bearing of 47 on a map at 10 gives 37/5 = 7.4, ceil 8,
        // so 40. An offset of -12 gives -2.4, ceil -2, so -10.
        bearing.setRotation((int)(Math.ceil(offset/5)*5));

        invalidate();
    }


    public void setListener(MapListener listener)
    {
        this.listener=listener;
    }

    /**
     * mapReady fires after every layout pass, not just the first, so listeners can receive it more
     * than once.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed,l,t,r,b);

        if (listener != null)
        {
            listener.mapReady();
        }
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
       switch (ev.getAction())
       {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture, so drags pan the map; the
                // block is lifted on release.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        // Only the plain ACTION_DOWN, ACTION_UP and ACTION_MOVE codes match. Secondary-pointer
        // events carry index bits in getAction and fall through without notifying the listener.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (listener != null)
            {
                listener.mapTouched();
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP)
        {
            if (listener != null)
            {
                listener.mapReleased();
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (listener != null)
            {
                listener.mapMoved();
            }
        }

        return super.onTouchEvent(ev);
    }

    /**
     * Picks the tile source for a base-map key. Each source covers zoom levels 3 to 18 with 256 px
     * tiles. Satellite recolours the route light; every other key recolours the track dark.
     */
    public void setMapType(String basemap)
    {
        OnlineTileSourceBase tileSource=null;

        if (basemap.equals("os_uk"))
        {
            tileSource=new XYTileSource("OS", 3, 18,256,".png",new String[] {"https://os.openstreetmap.org/sv/"});

            if (track != null)
            {
                track.setColor(getResources().getColor(R.color.track_dark));
            }
        }
        else if (basemap.equals("satellite"))
        {
            tileSource=new SatelliteTileSource("Satellite", 3, 18, 256,".png", "http://a3.ortho.tiles.virtualearth.net/tiles/");


            if (route != null)
            {
                route.setColor(getResources().getColor(R.color.track_light));
            }
        }
        else if (basemap.equals("street"))
        {
            tileSource=new XYTileSource("Street", 3, 18,256,"@2x.png?key=YOUR_MAPTILER_KEY",new String[] {"https://api.maptiler.com/maps/topo-v2/256/"});

            if (track != null)
            {
                track.setColor(getResources().getColor(R.color.track_dark));
            }
        }

        else if (basemap.equals("osm"))
        {
            tileSource=new XYTileSource("OpenStreetMap", 3, 18,256,".png",new String[] {"https://tile.openstreetmap.org/"});

            if (track != null)
            {
                track.setColor(getResources().getColor(R.color.track_dark));
            }
        }

        else if (basemap.equals("opencyclemap"))
        {
            tileSource=new XYTileSource("OpenCycleMap", 3, 18,256,"@2x.png?apikey=YOUR_THUNDERFOREST_KEY",new String[] {"https://tile.thunderforest.com/cycle/"});

            if (track != null)
            {
                track.setColor(getResources().getColor(R.color.track_dark));
            }

        }

        else if (basemap.equals("osmoutdoormap"))
        {
             tileSource=new XYTileSource("Walking", 3, 18,256,"@2x.png?apikey=YOUR_THUNDERFOREST_KEY",new String[] {"https://tile.thunderforest.com/outdoors/"});

            if (track != null)
            {
                track.setColor(getResources().getColor(R.color.track_dark));
            }
        }

        Log.v("outfront","tileString"+basemap);

        setTileSource(tileSource);
    }
}
