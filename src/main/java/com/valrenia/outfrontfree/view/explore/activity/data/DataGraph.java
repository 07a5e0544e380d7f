/*
 * Renders one data series of the activity held by the application as a chart page in a WebView.
 * Intent extras choose the HTML template from the assets and the series: locations for elevation
 * and speed, or the heart-rate, cadence or power lists. The samples are written as a JavaScript
 * call with an inline array literal. That call replaces __INJECT__ in the template, along with
 * width and height placeholders sized from the screen. For speed splits the per-unit statistics
 * are computed here first, and the progress bar is hidden once the page finishes loading.
 */
package com.valrenia.outfrontfree.view.explore.activity.data;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.activity.Cadence;
import com.valrenia.outfrontfree.model.activity.HeartRate;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.model.activity.MMTLocation;
import com.valrenia.outfrontfree.model.activity.Power;
import com.valrenia.outfrontfree.util.Util;
import com.valrenia.outfrontfree.view.ActivityWithTransitions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class DataGraph extends ActivityWithTransitions {

    /**
     * Does all work in one pass: choose title and template, build the script, fill placeholders,
     * load the page. A missing activity finishes the screen at once; an IOException while reading
     * the template returns with the WebView unloaded and the progress bar still shown.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_graph);

        // load the activity
        MMTActivity activity = ((OutFrontApp)getApplication()).getPassedActivity();
        if(activity == null){
            this.finish();
            return;
        }

        // what page type we are showing: 0 = graph, 2 = splits, otherwise distribution
        int graph_type = this.getIntent().getIntExtra("__graph_type", -1);

        // which data type: 0 = elevation, 1 = speed, 2 = heart rate, 3 = cadence, 4 = power
        int data_type = this.getIntent().getIntExtra("__data_type", -1);

        // set the title
        TextView title = (TextView)findViewById(R.id.title);
        // A data type outside 0 to 4, including the default -1, leaves the title unset and, below,
        // injects an empty script.
        if(data_type == 0){
            title.setText(this.getResources().getString(R.string.elevation));
        }else if(data_type == 1){
            title.setText(this.getResources().getString(R.string.speed));
        }else if(data_type == 2){
            title.setText(this.getResources().getString(R.string.heart_rate));
        }else if(data_type == 3){
            title.setText(this.getResources().getString(R.string.cadence));
        }else if(data_type == 4){
            title.setText(this.getResources().getString(R.string.power));
        }

        try{
            String page_name;
            // A missing graph type (-1) falls through to the distribution page.
            if(graph_type == 0){
                page_name = "graph.htm";
            }else if(graph_type == 2){
                page_name = "splits.htm";
            }else {
                page_name = "distribution.htm";
            }

           // The template is read with one read call into a char buffer sized by available(), so
           // the whole asset is expected in that call.
           InputStream inputStream = this.getAssets().open(page_name);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            char[] buffer = new char[inputStream.available()];
            inputreader.read(buffer);
            String html_file = new String(buffer);

            // write out the variable data
            StringBuffer data = new StringBuffer();

            if(data_type == 0){
                if(graph_type == 0){
                    data.append("chart = new Chart(this, \"graph\", \"" + this.getResources().getString(R.string.elevation) + "\", \"elevation_start_finish\", \"" + Util.getElevationIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\",[");
                }else {
                    data.append("chart = new Distribution(\"ele\", [");
                }
                // Times are offsets from the first non-zero timestamp, truncated to int: samples
                // stamped 1000, 1030 and 1095 give 0, 30 and 95. The same rule is used in every
                // series below.
                double activity_start_time = 0;
                for(int i=0; i < activity.locations.size(); i++){
                    MMTLocation loc = activity.locations.get(i);
                    if(activity_start_time == 0){
                        activity_start_time = loc.timestamp;
                    }
                    // Distance and smoothed elevation are scaled by Util's distance and elevation
                    // factors, so the page receives values in the user's units.
                    data.append("{ 'activity_time':" + (int)(loc.timestamp - activity_start_time) + ", 'dis':" + (loc.distance * Util.getConversionFactor(this))+ ", 'ele':" + (loc.smoothed_ele * Util.getElevationConversionFactor(this)) + " }");
                    if(i != activity.locations.size() -1){
                        data.append(", ");
                    }
                }
                if(graph_type == 0){
                    data.append("], 50, 0, 0, 0);");
                }else {
                    // The distribution call is given the speed, distance and elevation unit
                    // identifiers; every data type passes these same three.
                    data.append("], \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\");");
                }
            }else if(data_type == 1){

                double activity_start_time = 0;
                // Splits are computed here instead of in the page. A split closes at the first
                // location whose converted distance exceeds the next whole unit, and at the last
                // location. With factor 1 and distances 0, 0.6, 1.2, 1.9, 2.3, splits close at 1.2
                // (labelled 1) and at 2.3 (the final one, labelled 2.3). A point that passes
                // several units at once closes just one split.
                if(graph_type == 2){
                    ArrayList<HashMap<String, Object>> splits = new ArrayList();

                    double last_split = 0;
                    double last_split_ele = 0;
                    double largest_split_time = 0;
                    int split_no = 1;

                    int has_hr = 0;

                    for(int i=0; i < activity.locations.size(); i++){
                        MMTLocation loc = activity.locations.get(i);
                        if(activity_start_time == 0){
                            activity_start_time = loc.timestamp;
                            // The first sample's smoothed elevation is the base for the first
                            // split's elevation change.
                            last_split_ele = loc.smoothed_ele;
                        }
                        double split_activity_time = loc.timestamp - activity_start_time;
                        double split_distance = loc.distance * Util.getConversionFactor(this);
                        if(split_distance > split_no || i==activity.locations.size() -1){
                            // need to generate a split
                            double last_split_ele_new = 0;
                            // splits holds split_no - 1 entries, so index split_no - 2 is the
                            // previous split; its recorded elevation is the base for this one.
                            if(split_no-1 > 0){
                                last_split_ele_new = ((Double)splits.get(split_no-2).get("split_elevation")).doubleValue();
                            }else{
                                last_split_ele_new = last_split_ele;
                            }
                            // The change is converted, then rounded to a whole number: a rise from
                            // 120.4 to 135.9 with factor 1 gives 15.5, stored as 16.0.
                            double ele_change = Math.round((loc.smoothed_ele - last_split_ele_new) * Util.getElevationConversionFactor(this));
                            int total_hr = 0;
                            int total_hr_count = 0;

                            double start_hr_time = 0;
                            // Heart rates count toward this split when their offset from the
                            // activity start lies in [previous split's activity time, this split's
                            // activity time); the first split starts at 0.
                            if(split_no-1 > 0){
                                start_hr_time = (Double)splits.get(split_no-2).get("split_activity_time");
                            }
                            for(int j=0; j < activity.heart_rates.size(); j++){
                                HeartRate hr_val = activity.heart_rates.get(j);
                                double split_hr_time = hr_val.timestamp - activity_start_time;
                                if(split_hr_time >= start_hr_time && (split_hr_time < split_activity_time)){
                                    total_hr += hr_val.hr;
                                    total_hr_count++;
                                }
                            }
                            int avg_hr = 0;
                            // Integer division truncates the average: 455 over 3 samples gives
                            // 151. has_hr becomes 1 once any split has heart-rate samples with a
                            // positive total.
                            if(total_hr > 0 && total_hr_count > 0){
                                has_hr = 1;
                                avg_hr = Math.round(total_hr/total_hr_count);
                            }
                            // Duration since the previous split; the longest is kept to scale the
                            // bars.
                            double time_for_split = (split_activity_time - last_split);
                            if(time_for_split > largest_split_time){
                                largest_split_time = time_for_split;
                            }
                            // The final split shows its actual distance rounded to two decimals,
                            // 2.347 becoming 2.35; other splits are labelled with their whole unit
                            // number.
                            if(i == activity.locations.size()-1){
                                split_distance = Math.round(split_distance * 100.0)/100.0;
                            }else{
                                split_distance = split_no;
                            }
                            // Values are boxed as Double, so they print with a decimal point, such
                            // as 1.0 or 151.0, in the script.
                            HashMap<String, Object> this_split = new HashMap();
                            this_split.put("split_distance", split_distance);
                            this_split.put("split_time", time_for_split);
                            this_split.put("split_activity_time",split_activity_time);
                            this_split.put("split_elevation", loc.smoothed_ele);
                            this_split.put("split_ele_change",ele_change);
                            this_split.put("split_avg_hr",(double)avg_hr);
                            splits.add(this_split);
                            split_no++;
                            last_split = split_activity_time;
                        }
                    }
                    data.append("outputSplits([");
                    for(int j=0; j < splits.size(); j++){
                        HashMap<String, Object> split = splits.get(j);
                        double width = 0;
                        double split_time = (double)split.get("split_time");
                        // Bar width is the split's time as a percentage of the longest: 300
                        // against 400 gives 75.0; it stays 0 when either time is 0.
                        if(largest_split_time > 0 && split_time > 0){
                            width = (split_time/largest_split_time)*100;
                        }
                        data.append("{ 'split_distance':" + split.get("split_distance") + ", 'split_time':" + split.get("split_time") + ", 'split_width':" + width + ", 'split_avg_hr':" + split.get("split_avg_hr") + ", 'split_ele_change':" + split.get("split_ele_change") + " }");
                        if(j!= splits.size() -1){
                            data.append(", ");
                        }
                    }
                    // has_hr is passed as the number 0 or 1 after the splits array and unit
                    // identifiers.
                    data.append("], \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\", " + has_hr + " );");
                }else{
                    if(graph_type == 0){
                        data.append("chart = new Chart(this, \"graph\", \"" + this.getResources().getString(R.string.speed) + "\", \"speed\", \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\",[");
                    }else {
                        data.append("chart = new Distribution(\"spe\", [");
                    }
                    for(int i=0; i < activity.locations.size(); i++){
                        MMTLocation loc = activity.locations.get(i);
                        if(activity_start_time == 0){
                            activity_start_time = loc.timestamp;
                        }
                        // Speed is scaled by the same distance conversion factor as distance.
                        data.append("{ 'activity_time':" + (int)(loc.timestamp - activity_start_time) + ", 'dis':" + (loc.distance * Util.getConversionFactor(this))+ ", 'spe':" + (loc.speed * Util.getConversionFactor(this)) + " }");
                        if(i != activity.locations.size() -1){
                            data.append(", ");
                        }
                    }
                    if(graph_type == 0){
                        data.append("], 50, 0, 0, 0);");
                    }else {
                        data.append("], \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\");");
                    }
                }
            }else if(data_type == 2){
                double activity_start_time = 0;
                if(graph_type == 0){
                    // Heart rate uses a fixed BPM unit label and its samples are written unscaled,
                    // as are cadence and power below.
                    data.append("chart = new Chart(this, \"graph\", \"" + this.getResources().getString(R.string.heart_rate) + "\", \"bpm\", \"BPM\", \"" + Util.getDistanceIdentifier(this) + "\",[");
                }else {
                    data.append("chart = new Distribution(\"hr\", [");
                }
                for(int i=0; i < activity.heart_rates.size(); i++){
                    HeartRate hr = activity.heart_rates.get(i);
                    if(activity_start_time == 0){
                        activity_start_time = hr.timestamp;
                    }
                    data.append("{ 'activity_time':" + (int)(hr.timestamp - activity_start_time) + ", 'hr':" + hr.hr + " }");
                    if(i != activity.heart_rates.size() -1){
                        data.append(", ");
                    }
                }
                if(graph_type == 0){
                    data.append("], 50, 0, 0, 0);");
                }else {
                    data.append("], \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\");");
                }

            }else if(data_type == 3){
                double activity_start_time = 0;
                if(graph_type == 0){
                    // Cadence units come from Util for the activity type and are upper-cased.
                    data.append("chart = new Chart(this, \"graph\", \"" + this.getResources().getString(R.string.cadence) + "\", \"cadence\", \"" + Util.getCadenceUnits(this, activity.activity_type).toUpperCase() + "\", \"" + Util.getDistanceIdentifier(this) + "\",[");
                }else {
                    data.append("chart = new Distribution(\"cad\", [");
                }
                for(int i=0; i < activity.cadences.size(); i++){
                    Cadence cad = activity.cadences.get(i);
                    if(activity_start_time == 0){
                        activity_start_time = cad.timestamp;
                    }
                    data.append("{ 'activity_time':" + (int)(cad.timestamp - activity_start_time) + ", 'cad':" + cad.cad + " }");
                    if(i != activity.cadences.size() -1){
                        data.append(", ");
                    }
                }
                if(graph_type == 0){
                    data.append("], 50, 0, 0, 0);");
                }else {
                    data.append("], \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\");");
                }

            }else if(data_type == 4){
                double activity_start_time = 0;
                if(graph_type == 0){
                    // Power uses the fixed unit label WATTS.
                    data.append("chart = new Chart(this, \"graph\", \"" + this.getResources().getString(R.string.power) + "\", \"power\", \"WATTS\", \"" + Util.getDistanceIdentifier(this) + "\",[");
                }else {
                    data.append("chart = new Distribution(\"pwr\", [");
                }
                for(int i=0; i < activity.powers.size(); i++){
                    Power pwr = activity.powers.get(i);
                    if(activity_start_time == 0){
                        activity_start_time = pwr.timestamp;
                    }
                    data.append("{ 'activity_time':" + (int)(pwr.timestamp - activity_start_time) + ", 'pwr':" + pwr.pwr + " }");
                    if(i != activity.powers.size() -1){
                        data.append(", ");
                    }
                }
                if(graph_type == 0){
                    data.append("], 50, 0, 0, 0);");
                }else {
                    data.append("], \"" + Util.getSpeedIdentifier(this) + "\", \"" + Util.getDistanceIdentifier(this) + "\", \"" + Util.getElevationIdentifier(this) + "\");");
                }
            }

            // replaceAll reads its first argument as a regular expression and treats dollar signs
            // and backslashes in the replacement specially, so such characters in the generated
            // script are not inserted literally.
            String page = html_file.replaceAll("__INJECT__",data.toString());

            // Screen size is converted from pixels to density-independent pixels: 1080 by 2400
            // pixels at density 2.75 gives 392 by 872, so the graph is 348 wide, the distribution
            // 232 wide and the graph 772 high.
            float density = getResources().getDisplayMetrics().density;
            int screen_width = (int)((double)getResources().getDisplayMetrics().widthPixels / (double)density);
            int screen_height = (int)((double)getResources().getDisplayMetrics().heightPixels / (double)density);

            // now do the placeholder subs...
            page = page.replaceAll("__GRAPH_WIDTH__", "" + (screen_width - 44));
            page = page.replaceAll("__DISTRIBUTION_WIDTH__", "" + (screen_width - 160));
            page = page.replaceAll("__GRAPH_HEIGHT__","" + (screen_height - 100));

            final WebView web_view = (WebView)findViewById(R.id.web_view);
            final WebSettings settings = web_view.getSettings();
            settings.setJavaScriptEnabled(true);
            // disable the browser controls
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);

            // Hides the progress bar when the first page finishes, then removes the client so
            // later loads do not reach it.
            web_view.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    ProgressBar progress = ((ProgressBar)findViewById(R.id.progress));
                    progress.setVisibility(View.GONE);
                    view.setWebViewClient(null);
                }
            });
            // The page is loaded from the string with an empty base URL.
            web_view.loadDataWithBaseURL("",page, "text/html", "utf-8","");
        }catch(IOException e){
            return;
        }
    }

    public void back(View view){
        this.finish();
    }
    @Override
    public boolean onSearchRequested(){
        return false;
    }
}
