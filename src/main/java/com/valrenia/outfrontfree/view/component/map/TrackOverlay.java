/*
 * Polyline used for tracks and routes. Its width comes from scaling the given thickness, and round
 * joins and caps keep thick lines smooth at bends.
 */
package com.valrenia.outfrontfree.view.component.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;

import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public class TrackOverlay extends Polyline
{
    public TrackOverlay(int color, int thickness, Context context)
    {
        setColor(color);
        // The context must be an Activity, or this cast throws ClassCastException.
        setWidth(Util.getScaledPixels(thickness,(Activity)context));
        getPaint().setStrokeJoin(Paint.Join.ROUND);
        getPaint().setStrokeCap(Paint.Cap.ROUND);
    }

    public void addPoint(int latitudeE6, int longitudeE6)
    {
        // Takes integer microdegrees and passes them to GeoPoint's E6 constructor.
        addPoint(new GeoPoint(latitudeE6,longitudeE6));
    }

    /**
     * Only the points are replaced; the colour and width stay.
     */
    public void clearPath()
    {
        // Reset list

        setPoints(new ArrayList<GeoPoint>());
    }
}
