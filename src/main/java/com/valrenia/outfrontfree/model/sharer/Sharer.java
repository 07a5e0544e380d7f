/*
 * Builds a plain-text summary of an MMTActivity in the user's distance unit and offers it to other
 * apps through the system chooser. When the activity has locations, a GPX 1.1 track is written to
 * a fixed file under the app's external files. That file is attached as a content URI from the
 * app's FileProvider, and the receiver is granted read access. The summary is sent whether or not
 * the file could be written.
 */
package com.valrenia.outfrontfree.model.sharer;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * "Share with other apps": a chooser for an ACTION_SEND with a summary of the activity, its page
 * when it is on the server, and its track as a GPX file when its locations are loaded.
 */
public class Sharer {

    public static void share(Activity activity, MMTActivity mmt_activity) {

        String distance;
        // distance is in kilometres and the factor turns it into the chosen unit. For example,
        // 12.5 km in miles is 7.767..., which is under 10 and so shows as "7.77".
        double double_distance = mmt_activity.distance * Util.getConversionFactor(activity);
        if (double_distance < 10) {
            distance = Util.round(double_distance, 2);
        } else if (double_distance < 100) {
            distance = Util.round(double_distance, 1);
        } else {
            // From 100 on the value is truncated, not rounded, so 123.9 shows as "123".
            distance = "" + (int) double_distance;
        }

        String text = mmt_activity.title + "\n"
                + mmt_activity.activity_type + ": " + distance + Util.getDistanceIdentifier(activity)
                + " in " + Util.formatShortTimeHoursMins(mmt_activity.duration);

        // -1 means the activity has no server copy, so there is no page to link to.
        if (mmt_activity.activity_id != -1) {
            text += "\nhttps://www.service.example/explore/activity/" + mmt_activity.activity_id;
        }

        Intent message = new Intent(Intent.ACTION_SEND);
        message.setType("text/plain");
        message.putExtra(Intent.EXTRA_SUBJECT, mmt_activity.title);
        message.putExtra(Intent.EXTRA_TEXT, text);

        if (mmt_activity.locations.size() > 0) {
            StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"OutFront\" version=\"1.1\"><trk><name>");
            // htmlEncode escapes characters such as < and &, so the title cannot break the XML.
            gpx.append(android.text.TextUtils.htmlEncode(mmt_activity.title));
            gpx.append("</name><trkseg>");
            for (int i = 0; i < mmt_activity.locations.size(); i++) {
                MMTLocation location = mmt_activity.locations.get(i);
                // formatSQLTime gives UTC "yyyy-MM-dd HH:mm:ss", and swapping the space for T
                // gives the ISO 8601 date-time form. Elevation is taken from smoothed_ele.
                gpx.append("<trkpt lat=\"" + location.lat + "\" lon=\"" + location.lng + "\"><ele>" + location.smoothed_ele + "</ele><time>" + Util.formatSQLTime(location.timestamp).replace(" ", "T") + "</time></trkpt>");
            }
            gpx.append("</trkseg></trk></gpx>");

            try {
                // "temp/" under the app's external files is one of the FileProvider's paths.
                File dir = new File(activity.getExternalFilesDir(null), "temp");
                dir.mkdirs();
                // The name is fixed, so each share overwrites the file from the previous one.
                File file = new File(dir, "activity.gpx");
                FileOutputStream out = new FileOutputStream(file);
                out.write(gpx.toString().getBytes("UTF-8"));
                out.close();

                message.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
                // Without this flag the receiving app could not open the content URI.
                message.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                // The summary is still shared without the track.
                e.printStackTrace();
            }
        }

        activity.startActivity(Intent.createChooser(message, "Share activity"));
    }
}
