/*
 * Shares one recorded activity through a send intent. It formats distance, average speed and pace
 * in the user's units and builds an email-style summary. It also writes the activity's locations
 * as a GPX 1.1 track file on external storage and attaches that file through a FileProvider
 * content URI. All the work happens in the constructor, which ends with startActivity on the
 * Explore screen, so creating the object sends it.
 */
package com.valrenia.outfrontfree.model.email;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.explore.Explore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmailActivity {
    MMTActivity activity;
    Dialog activity_dialog;
    String name;
    String email;
    Thread thread;

    public EmailActivity(Explore explore, MMTActivity activity) {

        String distance;
        // Precision drops as the value grows: 7.456 goes to Util.round with 2 places, 45.67 with 1
        // place, and the int cast truncates 123.9 to 123.
        double double_distance = activity.distance * Util.getConversionFactor(explore);
        if (double_distance < 10) {
            distance = Util.round(double_distance, 2);
        } else if (double_distance < 100) {
            distance = Util.round(double_distance, 1);
        } else {
            distance = "" + (int) double_distance;
        }

        String mph = "";
        // The divisor is duration / 3600, so with a distance of 10 and a duration of 3600 the
        // speed is 10 / 1.0 = 10 before scaling. Speeds of 100 or more lose their decimals, as
        // large distances do.
        double double_mph = (activity.distance / (((double) activity.duration / 60) / 60)) * Util.getConversionFactor(explore);
        if (double_mph < 100) {
            mph = Util.round(double_mph, 1);
        } else {
            mph = "" + (int) double_mph;
        }


        // Pace is the inverse of the converted speed, in seconds: at 12 per hour, 3600 / 12 = 300
        // is passed to Util.formatShortTime.
        String minperkm = Util.formatShortTime((int) ((1 / double_mph) * 3600));

        SharedPreferences settings = explore.getSharedPreferences(explore.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String screen_name = settings.getString("ScreenName", null);

        String subject = screen_name + " has sent you an activity from RouteShare";
        String text = "Hi,\n\n"
                + "I thought you may be interested in this activity created on RouteShare.\n\n"
                + "Track details\n"
                + "-------------\n";
        text += "User:           \t" + activity.author + "\n";
        text += "Duration:       \t " + Util.formatShortTimeHoursMins(activity.duration) + "\n";
        text += "Distance:       \t " + distance + Util.getDistanceIdentifier(explore) + "\n";
        text += "Avg. Speed:     \t " + mph + Util.getSpeedIdentifier(explore) + "\n";
        text += "Avg. Pace:      \t " + minperkm + "\n";
        text += "Activity:       \t " + activity.activity_type + "\n\n";
        // Only spaces are percent-encoded in the author part of the profile link.
        text += "Follow more activities by " + activity.author + " online at https://www.routeshare.example/" + activity.author.replaceAll(" ", "%20") + "\n\n\n";
        text += "Regards," + "\n" + screen_name + "\n\n\n";
        text += "RouteShare is the easy way to accurately track and share your sporting activities or sports events live. In real-time, friends, spectators, coaches or sponsors can follow the action as it happens.\n\n";
        text += "Visit https://www.routeshare.example";

        StringBuffer gpx = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"RouteShare\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk><trkseg>");
        for (int i = 0; i < activity.locations.size(); i++) {
            MMTLocation location = activity.locations.get(i);
            // The fractional second becomes milliseconds: 1500.25 gives 250, which is appended
            // after a dot. Whole-second timestamps carry no fraction.
            int ms = (int) ((location.timestamp - Math.floor(location.timestamp)) * 1000);
            String date = Util.formatSQLTime(location.timestamp);
            // Any space from formatSQLTime becomes T, joining date and time in the ISO 8601 form
            // that GPX time elements use.
            date = date.replace(" ", "T");
            if (ms == 0)
                gpx.append("<trkpt lat=\"" + location.lat + "\" lon=\"" + location.lng + "\"><ele>" + location.smoothed_ele + "</ele><time>" + date + "</time></trkpt>");
            else
                gpx.append("<trkpt lat=\"" + location.lat + "\" lon=\"" + location.lng + "\"><ele>" + location.smoothed_ele + "</ele><time>" + date + "." + ms + "</time></trkpt>");

        }
        gpx.append("</trkseg></trk></gpx>");

        File file = null;
        File root = Environment.getExternalStorageDirectory();
        // Every call overwrites the same PersonData/activity.gpx file. If the storage root is not
        // writable, file stays null and the stream extra is null.
        if (root.canWrite()) {
            File dir = new File(root.getAbsolutePath() + "/PersonData");
            dir.mkdirs();
            File gpxfile = new File(dir, "activity.gpx");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(gpxfile);
                out.write(gpx.toString().getBytes());
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            file = gpxfile;
        }

        Uri uri_stream = null;

        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is configured to cover the file's directory.
        if (file != null)
            uri_stream = FileProvider.getUriForFile(explore, explore.getPackageName() + ".fileprovider", file);

        // No chooser wraps the intent. startActivity throws ActivityNotFoundException if no app
        // handles a text/plain send.
        Intent message = new Intent(Intent.ACTION_SEND);
        message.putExtra(Intent.EXTRA_SUBJECT, subject);
        message.putExtra(Intent.EXTRA_TEXT, text);
        message.putExtra(Intent.EXTRA_STREAM, uri_stream);
        message.setType("text/plain");
        explore.startActivity(message);
    }


}
