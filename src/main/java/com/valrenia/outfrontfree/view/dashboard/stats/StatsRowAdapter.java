/*
 * Builds each row of a dashboard statistics list from a list of StatsRow items, choosing the
 * layout by the row's type: advert and footer spacers, a metric selector, a no-activity message, a
 * period overview, or a per-period breakdown of activity bars. The metric used by the selector and
 * the breakdown rows is read once from shared preferences in the constructor and kept in
 * current_type, a 1-based index that getView tests on every call. Breakdown rows scale their bars
 * against the largest value of that metric across the whole time_breakdown list, so bars in
 * different rows share one scale. The period string picks the texts, images and highlighted dot
 * shown for the no-activity and overview rows.
 */
package com.valrenia.outfrontfree.view.dashboard.stats;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.os.ConfigurationCompat;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityBreakdown;
import com.valrenia.outfrontfree.model.stats_calculator.ActivityTotal;
import com.valrenia.outfrontfree.util.Util;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each getView call inflates a fresh layout for the row's type; convertView is never read.
 */
public class StatsRowAdapter extends ArrayAdapter<StatsRow> {

    /**
     * The constructor's Context cast to Activity; passing a Context that is not an Activity throws
     * ClassCastException in the constructor.
     */
    Activity activity;
    /**
     * Compared against TODAY_BREAKDOWN, WEEK_BREAKDOWN, MONTH_BREAKDOWN and YEAR_BREAKDOWN; any
     * other value falls into the catch-all branches for texts and images.
     */
    String period;
    /**
     * Every period's breakdown, scanned in full by each breakdown row to find the shared maximum
     * that sizes the bars.
     */
    ArrayList<ActivityBreakdown> time_breakdown;
    /**
     * Metric code read by getView: 1 distance, 2 calories, 3 pace, 4 speed, 5 duration, 6 activity
     * count, as matched by the selector labels. Because it is read on every getView call, a later
     * assignment takes effect the next time rows are built.
     */
    public int current_type;

    public StatsRowAdapter(Context context, int textViewResourceId, ArrayList<StatsRow> list, String period, ArrayList<ActivityBreakdown> time_breakdown) {
        super(context, textViewResourceId, list);
        this.activity = (Activity) context;
        this.period = period;
        this.time_breakdown = time_breakdown;

        // The breakdown type is the 1-based position of the stored metric in the dashboard metrics list
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // The file named package name plus "_preferences" is the one Android uses for default
        // shared preferences; "distance" is the fallback when no metric has been stored.
        String metric = prefs.getString("DashboardMetric", "distance");
        Log.v("OutFront", "metric = " + metric);
        String[] metrics = activity.getResources().getStringArray(R.array.dashboard_metrics);
        // Declared outside the loop so its value survives the break. If no entry matches, the loop
        // runs to the end and metric_index equals metrics.length, giving a current_type one past
        // the last entry, which matches none of the branches below.
        int metric_index;
        for (metric_index = 0; metric_index < metrics.length; metric_index++) {
            Log.v("OutFront", "metrics[metric_index] = " + metrics[metric_index]);
            if (metrics[metric_index].equals(metric))
                break;
        }
        Log.v("OutFront", "metric_index = " + metric_index);
        // Example: if the stored metric equals the third array entry, the loop breaks at index 2
        // and current_type becomes 3.
        current_type = metric_index+1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        StatsRow stats_row = getItem(position);

        // Row types are tested in this order, and the overview test ends in an else, so any type
        // not matched earlier is drawn as a breakdown row.
        if (stats_row.type == Constants.STATS_ADVERT) {
            return inflater.inflate(R.layout.dashboard_stats_advert_spacer, parent, false);
        }

        // Only the button for the current metric gets its "on" drawable and the label text; the
        // others keep what the layout defines. A current_type outside 1 to 6 leaves every button
        // and the label as inflated.
        if (stats_row.type == Constants.STATS_TYPE_CONTROLS) {
            View row_view = inflater.inflate(R.layout.dashboard_stats_type_controls, parent, false);

            TextView type_label = (TextView) row_view.findViewById(R.id.type_label);

            if (current_type == 1) {
                type_label.setText(getContext().getResources().getString(R.string.home_distance));
                ImageView distance_type_button = (ImageView) row_view.findViewById(R.id.distance_type_button);
                distance_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_distance_on));
            }
            if (current_type == 2) {
                type_label.setText(getContext().getResources().getString(R.string.home_calories));
                ImageView calories_type_button = (ImageView) row_view.findViewById(R.id.calories_type_button);
                calories_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_calories_on));
            }
            if (current_type == 3) {
                type_label.setText(getContext().getResources().getString(R.string.home_pace));
                ImageView pace_type_button = (ImageView) row_view.findViewById(R.id.pace_type_button);
                pace_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_pace_on));
            }
            if (current_type == 4) {
                type_label.setText(getContext().getResources().getString(R.string.home_speed));
                ImageView speed_type_button = (ImageView) row_view.findViewById(R.id.speed_type_button);
                speed_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_speed_on));
            }
            if (current_type == 5) {
                type_label.setText(getContext().getResources().getString(R.string.home_duration));
                ImageView duration_type_button = (ImageView) row_view.findViewById(R.id.duration_type_button);
                duration_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_duration_on));
            }

            if (current_type == 6) {
                type_label.setText(getContext().getResources().getString(R.string.home_activities));
                ImageView activities_type_button = (ImageView) row_view.findViewById(R.id.activities_type_button);
                activities_type_button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tab_icon_activities_on));
            }

            return row_view;
        }

        if (stats_row.type == Constants.STATS_FOOTER) {
            return inflater.inflate(R.layout.dashboard_stats_footer_spacer, parent, false);
        }

        // Shown when the period has no activities: an animated image plus a message chosen by
        // period.
        if (stats_row.type == Constants.STATS_NONE) {
            View row_view = inflater.inflate(R.layout.dashboard_stats_none, parent, false);

            TextView no_activity_text = (TextView) row_view.findViewById(R.id.no_activity_text);

            ImageView hammock_animation = (ImageView) row_view.findViewById(R.id.hammock_anim);
            // The image's background must be an AnimationDrawable defined in the layout, or this
            // cast throws. The callback is attached before start so the frames invalidate the
            // image view as they advance.
            AnimationDrawable frameAnimation = (AnimationDrawable) hammock_animation.getBackground();
            frameAnimation.setCallback(hammock_animation);
            frameAnimation.start();

            if (period.equals("TODAY_BREAKDOWN")) {
                no_activity_text.setText(activity.getResources().getString(R.string.no_activity_for_today));
            } else if (period.equals("WEEK_BREAKDOWN")) {
                no_activity_text.setText(activity.getResources().getString(R.string.no_activity_for_this_week));
            } else if (period.equals("MONTH_BREAKDOWN")) {
                no_activity_text.setText(activity.getResources().getString(R.string.no_activity_for_this_month));
            } else if (period.equals("YEAR_BREAKDOWN")) {
                no_activity_text.setText(activity.getResources().getString(R.string.no_activity_for_this_year));
            } else
                no_activity_text.setText(activity.getResources().getString(R.string.no_activity_for_this_period));

            return row_view;
        }

        // The upgrade panel is shown only when the application reports both showAds and
        // canUpgrade; its image and text are picked by the same period test, and any unknown
        // period gets the ad-free pair.
        if (stats_row.type == Constants.STATS_OVERVIEW) {
            View row_view = inflater.inflate(R.layout.dashboard_stats_overview, parent, false);

            LinearLayout call_to_upgrade = (LinearLayout) row_view.findViewById(R.id.call_to_upgrade);
            OutFrontApp outFrontApp = (OutFrontApp) activity.getApplication();
            if (outFrontApp.showAds() && outFrontApp.canUpgrade()) {
                call_to_upgrade.setVisibility(View.VISIBLE);

                ImageView upgradeImage = (ImageView) call_to_upgrade.findViewById(R.id.upgrade_image);
                if (period.equals("TODAY_BREAKDOWN")) {
                    upgradeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.upgrade_mmt));
                } else if (period.equals("WEEK_BREAKDOWN")) {
                    upgradeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.upgrade_tracking));
                } else if (period.equals("MONTH_BREAKDOWN")) {
                    upgradeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.upgrade_charts));
                } else if (period.equals("YEAR_BREAKDOWN")) {
                    upgradeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.upgrade_sensors));
                } else
                    upgradeImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.upgrade_ads));

                TextView upgradeContent = (TextView) call_to_upgrade.findViewById(R.id.upgrade_content);
                if (period.equals("TODAY_BREAKDOWN")) {
                    upgradeContent.setText(getContext().getResources().getString(R.string.help_support));
                } else if (period.equals("WEEK_BREAKDOWN")) {
                    upgradeContent.setText(getContext().getResources().getString(R.string.follow_you_live));
                } else if (period.equals("MONTH_BREAKDOWN")) {
                    upgradeContent.setText(getContext().getResources().getString(R.string.access_performance_charts));
                } else if (period.equals("YEAR_BREAKDOWN")) {
                    upgradeContent.setText(getContext().getResources().getString(R.string.connect_wearables));
                } else
                    upgradeContent.setText(getContext().getResources().getString(R.string.ad_free));
            } else
                call_to_upgrade.setVisibility(View.GONE);

            TextView activities_label = (TextView) row_view.findViewById(R.id.activities_label);

            // Exactly one period dot is switched on; the final else guarantees period_dot is
            // assigned before setBackgroundDrawable is called on it.
            View period_dot = null;
            if (period.equals("TODAY_BREAKDOWN")) {
                period_dot = row_view.findViewById(R.id.todays_stats_dot);
                activities_label.setText(activity.getResources().getString(R.string.todays_achievements));
            } else if (period.equals("WEEK_BREAKDOWN")) {
                period_dot = row_view.findViewById(R.id.weeks_stats_dot);
                activities_label.setText(activity.getResources().getString(R.string.weeks_achievements));
            } else if (period.equals("MONTH_BREAKDOWN")) {
                period_dot = row_view.findViewById(R.id.months_stats_dot);
                activities_label.setText(activity.getResources().getString(R.string.months_achievements));
            } else if (period.equals("YEAR_BREAKDOWN")) {
                period_dot = row_view.findViewById(R.id.years_stats_dot);
                activities_label.setText(activity.getResources().getString(R.string.years_achievements));
            } else {
                period_dot = row_view.findViewById(R.id.all_stats_dot);
                activities_label.setText(activity.getResources().getString(R.string.all_achievements));
            }
            period_dot.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dashboard_stats_dot_on));

            // Each of the four keys read below must be present, since the Double values are
            // unboxed and a missing key throws NullPointerException.
            HashMap<String, Double> overview_stats = stats_row.overview_stats;

            // Distance is stored in base units and multiplied by the user's conversion factor, so
            // every figure derived from it below is in display units.
            double total_distance = overview_stats.get("STAT_DISTANCE") * Util.getConversionFactor(activity);
            int total_activities = overview_stats.get("STAT_ACTIVITIES").intValue();
            int total_time_seconds = overview_stats.get("STAT_TIME_SECONDS").intValue();
            int total_calories = overview_stats.get("STAT_CALORIES").intValue();

            // Average speed in display units per hour. Example: 10 units over 3600 seconds gives
            // 10 / 1.0 = 10 per hour. With zero seconds the floating division yields Infinity or
            // NaN instead of throwing.
            double avg_speed = total_distance / ((float) total_time_seconds / 60f / 60f);

            // A single formatter for the first locale of the current configuration, shared by
            // every figure below; each later use sets its own maximum fraction digits because
            // settings persist on this instance.
            NumberFormat nf = NumberFormat.getInstance(ConfigurationCompat.getLocales(activity.getResources().getConfiguration()).get(0));

            final TextView activities_value = (TextView) row_view.findViewById(R.id.activities_value);
            activities_value.setText(nf.format(total_activities));

            final ImageView dashboard_background = (ImageView) row_view.findViewById(R.id.dashboard_background);
            // Posted so that it runs after layout, when dashboard_background has a real height.
            // The value is made visible only once its padding is set.
            dashboard_background.post(new Runnable() {
                @Override
                public void run() {
                    float height = dashboard_background.getHeight();
                    activities_value.setVisibility(View.VISIBLE);
                    // The top padding is half the background height, minus half the text height,
                    // minus 18% of the background height. Example: background 500 and text 40 give
                    // 250 - 20 - 90 = 140.
                    activities_value.setPadding(0, (int) (height / 2f) - (activities_value.getHeight() / 2) - (int) ((double)height * (double)0.18d), 0, 0);
                }
            });

            TextView distance_value = (TextView) row_view.findViewById(R.id.distance_value);
            // With no activities each figure shows "-" instead of a number, so the division
            // results above are not displayed in that case.
            if (total_activities == 0)
                distance_value.setText("-");
            else {
                // One decimal below 100, none from 100 up. Example: 12.34 shows as 12.3 and 123.4
                // as 123.
                if (total_distance < 100)
                    nf.setMaximumFractionDigits(1);
                else
                    nf.setMaximumFractionDigits(0);
                distance_value.setText(nf.format(total_distance));
            }

            // Seconds per distance unit, taken as the inverse of speed. Example: 10 units per hour
            // gives (1/10) * 3600 = 360 seconds. The cast to int truncates any fraction.
            int pace_seconds = (int) ((1 / avg_speed) * 3600);

            TextView pace_value = (TextView) row_view.findViewById(R.id.pace_value);
            if (total_activities == 0)
                pace_value.setText("-");
            else
                pace_value.setText(Util.formatShortTime(pace_seconds));

            TextView calories_value = (TextView) row_view.findViewById(R.id.calories_value);
            if (total_activities == 0)
                calories_value.setText("-");
            else {
                // Calories are shown only when a body weight is stored; with weight zero the
                // calories text stays as the layout inflated it.
                SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName()+"_preferences", Context.MODE_MULTI_PROCESS);
                float weight = prefs.getFloat("Weight", 0);
                // 0.453592 converts pounds to kilograms. Weight is only tested against zero here,
                // so the conversion does not change which branch runs.
                if (!prefs.getBoolean("KG", true)) weight = weight * 0.453592f; // stored in pounds
                if (weight != 0) {
                    // Totals above 100,000 are shown in thousands. Example in an English locale:
                    // 123,456 becomes 123.456 and shows as "123.5k", while 2,345,678 becomes
                    // 2345.678 and shows as "2,346k" because one million and above gets no
                    // decimals.
                    if (total_calories > 100000) { // if value is greater than 100k
                        double total_calories_k = total_calories / 1000d; // change value to k format
                        if (total_calories < 1000000) // if value is less than 1000k, show one decimal place
                            nf.setMaximumFractionDigits(1);
                        else
                            nf.setMaximumFractionDigits(0);

                        calories_value.setText(nf.format(total_calories_k) + "k");
                    } else {
                        nf.setMaximumFractionDigits(0);
                        calories_value.setText(nf.format(total_calories));
                    }
                }
            }

            TextView duration_value = (TextView) row_view.findViewById(R.id.duration_value);
            if (total_activities == 0)
                duration_value.setText("-");
            else
                duration_value.setText(Util.formatHoursMinutes(total_time_seconds, activity));

            // The metric labels include the distance or speed unit from Util, so they follow the
            // same unit setting as the conversion factor.
            TextView distance_label = (TextView) row_view.findViewById(R.id.distance_label);
            distance_label.setText(activity.getResources().getString(R.string.distance)+" ("+Util.getDistanceIdentifier(activity)+")");

            TextView pace_label = (TextView) row_view.findViewById(R.id.pace_label);
            pace_label.setText(activity.getResources().getString(R.string.pace)+" ("+activity.getResources().getString(R.string.min)+"/"+Util.getDistanceIdentifier(activity)+")");

            TextView calories_label = (TextView) row_view.findViewById(R.id.calories_label);
            calories_label.setText(activity.getResources().getString(R.string.calories));

            TextView duration_label = (TextView) row_view.findViewById(R.id.duration_label);
            duration_label.setText(activity.getResources().getString(R.string.duration)+" (H:M)");

            if (period.equals("TODAY_BREAKDOWN"))
                activities_label.setText(activity.getResources().getString(R.string.todays_achievements));

            if (period.equals("WEEK_BREAKDOWN"))
                activities_label.setText(activity.getResources().getString(R.string.weeks_achievements));

            if (period.equals("MONTH_BREAKDOWN"))
                activities_label.setText(activity.getResources().getString(R.string.months_achievements));

            if (period.equals("ALL_BREAKDOWN"))
                activities_label.setText(activity.getResources().getString(R.string.all_achievements));

            return row_view;
        } else {
            // Breakdown row: one coloured bar per activity type in this period, with the period
            // total and its change against the previous period.
            View row_view = null;

            // The full screen width in pixels is the starting point for the space left over for
            // bars.
            int phoneScreenWidth = activity.getResources().getDisplayMetrics().widthPixels;

            ActivityBreakdown activity_breakdown = stats_row.activity_breakdown;
            ActivityBreakdown previous_activity_breakdown = stats_row.previous_activity_breakdown;

            View raw = inflater.inflate(R.layout.dashboard_stats_breakdown, parent, false);

            TextView time_label = (TextView) raw.findViewById(R.id.time_label);
            time_label.setText(activity_breakdown.time_label);

            LinearLayout activity_breakdown_layout = (LinearLayout) raw.findViewById(R.id.activity_breakdown);

            // Largest value of the selected metric across all periods, used to scale the bars
            double max_value = 0;
            // The expression after the colon still refers to the field, because the loop variable
            // of that name is in scope only inside the loop body. The maximum is taken over all
            // periods so bars in every row share one scale.
            for (ActivityBreakdown time_breakdown : time_breakdown) {
                for (ActivityTotal total : time_breakdown.activities) {

                    // Speed and pace are computed per total from distance and time. For pace, the
                    // largest value is the slowest pace. A zero time gives Infinity or NaN; NaN
                    // never passes the greater-than test, so it never becomes the maximum.
                    double value = 0;

                    if (current_type == 1)
                        value = total.distance * Util.getConversionFactor(activity);

                    if (current_type == 5)
                        value = (double)total.time;

                    if (current_type == 6)
                        value = (double)total.activity_count;

                    if (current_type == 2)
                        value = (double)total.calories;

                    if (current_type == 4)
                        value = (total.distance*Util.getConversionFactor(activity) / ((double)total.time/60d/60d));

                    if (current_type == 3)
                        value = (1d / ((total.distance*Util.getConversionFactor(activity)/((double)total.time/60d/60d))))*3600d;

                    if (value > max_value)
                        max_value = value;
                }
            }

            String max_value_label = "";

            // The scale label uses the same rounding rules as the per-row labels so its measured
            // width matches the widest value label.
            if (current_type == 1) {
                if (max_value < 100) {
                    max_value_label += Util.round(max_value, 1);
                } else
                    max_value_label += ((int) max_value);

                max_value_label += " " + Util.getDistanceIdentifier(activity);
            } else if (current_type == 5) {
                // 172800 seconds is 48 hours; longer durations are formatted as days and hours,
                // shorter ones as hours and minutes.
                if (max_value > 172800)
                    max_value_label = Util.formatDaysHours((int)max_value);
                else
                    max_value_label = Util.formatShortTimeHoursMins((int)max_value);
            } else if (current_type == 6) {
                max_value_label += "" + (int)max_value;
            } else if (current_type == 2) {
                if (max_value == 0)
                    max_value_label = "-";
                else
                    max_value_label = (int)max_value + " kcal";
            } else if (current_type == 4) {
                // Precision drops as speed grows: two decimals below 10, one below 100, none
                // above.
                if (max_value < 10)
                    max_value_label += "" + Util.round(max_value, 2);
                else if (max_value < 100)
                    max_value_label += "" + Util.round(max_value, 1);
                else
                    max_value_label += "" + ((int) max_value);

                max_value_label += " " + Util.getSpeedIdentifier(activity);
            }  else if (current_type == 3) {
                max_value_label = Util.formatShortTime((int)max_value);
            }

            // Measure an unattached row to work out how much width is left for the bars
            LinearLayout empty_row = (LinearLayout) inflater.inflate(R.layout.dashboard_stats_breakdown_row, parent, false);

            // The row is inflated but never attached, and each piece is measured with UNSPECIFIED
            // specs to get its natural width.
            TextView activity_value_label = (TextView) empty_row.findViewById(R.id.activity_value_label);
            activity_value_label.setText("" + max_value_label);
            activity_value_label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int value_label_width = activity_value_label.getMeasuredWidth();

            TextView activity_change_label = (TextView) empty_row.findViewById(R.id.activity_change_label);
            // A wide sample string, so the reserved space fits any change label that can be
            // written below.
            activity_change_label.setText("-88888%");
            activity_change_label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int change_label_width = activity_change_label.getMeasuredWidth();

            ImageView left = (ImageView) empty_row.findViewById(R.id.activity_breakdown_left);
            left.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int left_width = left.getMeasuredWidth();

            ImageView right = (ImageView) empty_row.findViewById(R.id.activity_breakdown_right);
            right.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int right_width = right.getMeasuredWidth();

            // Bar width is the screen width minus the value label, both bar caps, the change label
            // and a 24 margin passed through Util.getScaledPixels. It is the width a bar gets when
            // its value equals max_value.
            int bar_width = phoneScreenWidth - value_label_width - left_width - right_width - Util.getScaledPixels(24, activity) - change_label_width;

            int total_activities = 0;
            double total_calories = 0;
            double total_distance = 0;
            double total_time = 0;

            // Sums this period's totals across all activity types for the row's headline figure.
            for (ActivityTotal total : activity_breakdown.activities) {
                total_activities += total.activity_count;
                total_calories += total.calories;
                total_distance += total.distance;
                total_time += total.time;
            }

            int previous_total_activities = 0;
            double previous_total_calories = 0;
            double previous_total_distance = 0;
            double previous_total_time = 0;

            // With no previous breakdown the previous sums stay zero, and each percentage below is
            // left null, which hides the change label.
            if (previous_activity_breakdown != null) {
                for (ActivityTotal total : previous_activity_breakdown.activities) {
                    previous_total_activities += total.activity_count;
                    previous_total_calories += total.calories;
                    previous_total_distance += total.distance;
                    previous_total_time += total.time;
                }
            }

            String total_label = "";
            Double total_change_percent = null;

            if (current_type == 1) {
                double converted_distance = total_distance * Util.getConversionFactor(activity);
                if (converted_distance < 100) {
                    total_label += Util.round(converted_distance, 1);
                } else
                    total_label += ((int) converted_distance);
                total_label += Util.getDistanceIdentifier(activity);

                // Percentages use the unconverted distances, since the conversion factor cancels
                // in the ratio. Example: 12 against 10 gives (12 - 10) / 10 * 100 = 20.
                if (previous_total_distance != 0)
                    total_change_percent = ((total_distance - previous_total_distance) / previous_total_distance)*100;
            }

            if (current_type == 5) {
                if (total_time > 172800)
                    total_label = Util.formatDaysHours((int)total_time);
                else
                    total_label = Util.formatShortTimeHoursMins((int)total_time);

                if (previous_total_time != 0)
                    total_change_percent = ((total_time - previous_total_time) / previous_total_time)*100;
            }

            // Counts are converted to float before dividing so the result is not truncated by
            // integer division. Example: 3 against 2 gives 50.
            if (current_type == 6) {
                total_label += "" + total_activities;

                if (previous_total_activities != 0)
                    total_change_percent = (double) ((total_activities - (float) previous_total_activities) / (float) previous_total_activities * 100f);
            }

            // total_calories is a double, so Java's string conversion prints it with a decimal
            // part, such as "1234.0 kcal".
            if (current_type == 2) {
                total_label += "" + total_calories + " kcal";

                if (previous_total_calories != 0)
                    total_change_percent = ((total_calories - previous_total_calories) / previous_total_calories)*100;
            }

            // Speed change compares averages, not sums: each period's distance is divided by its
            // own hours before taking the percentage.
            if (current_type == 4) {
                double avg_speed = total_distance * Util.getConversionFactor(activity) / (total_time/60d/60d);

                if (avg_speed < 10)
                    total_label += "" + Util.round(avg_speed, 2);
                else if (avg_speed < 100)
                    total_label += "" + Util.round(avg_speed, 1);
                else
                    total_label += "" + ((int)avg_speed);

                total_label += " " + Util.getSpeedIdentifier(activity);

                // Only the previous time is tested for zero, so a previous period with time but no
                // distance gives a previous speed of zero.
                if (previous_total_time != 0) {
                    double previous_avg_speed = previous_total_distance * Util.getConversionFactor(activity) / (previous_total_time/60d/60d);
                    total_change_percent = ((avg_speed - previous_avg_speed) / previous_avg_speed)*100;
                }
            }

            // Pace is seconds per distance unit, the inverse of speed times 3600, so a rise in
            // pace means slower travel.
            if (current_type == 3) {
                double avg_pace = (1d / (total_distance * Util.getConversionFactor(activity) / (total_time/60d/60d))) * 3600d;

                total_label += Util.formatShortTime((int)avg_pace);

                if (previous_total_time != 0) {
                    double previous_avg_pace = (1d / (previous_total_distance * Util.getConversionFactor(activity) / (previous_total_time/60d/60d))) * 3600d;
                    total_change_percent = ((avg_pace - previous_avg_pace) / previous_avg_pace)*100;
                }
            }

            ((TextView) raw.findViewById(R.id.total_label)).setText(total_label);

            TextView total_change_label = (TextView) raw.findViewById(R.id.total_change_label);

            // A null percentage means no previous figure, and the label is removed from the layout
            // with GONE rather than left empty.
            if (total_change_percent != null) {
                String total_change_label_text = "";

                // Changes beyond 10% in either direction are truncated to whole percent, e.g. 20.7
                // shows as "+20%". Smaller changes are rounded to one decimal, and nothing is
                // shown when that rounding returns "0". A change of exactly zero takes the
                // negative branch.
                if (total_change_percent > 0) {
                    if (total_change_percent > 10)
                        total_change_label_text = "+" + total_change_percent.intValue() + "%";
                    else {
                        String total_change_percent_rounded = Util.round(total_change_percent, 1);
                        if (!total_change_percent_rounded.equals("0"))
                            total_change_label_text = "+" + total_change_percent_rounded + "%";
                    }
                } else {
                    if (total_change_percent < -10)
                        total_change_label_text = total_change_percent.intValue() + "%";
                    else {
                        String total_change_percent_rounded = Util.round(total_change_percent, 1);
                        if (!total_change_percent_rounded.equals("0"))
                            total_change_label_text = total_change_percent_rounded + "%";
                    }
                }

                total_change_label.setText(total_change_label_text);
            } else
                total_change_label.setVisibility(View.GONE);

            // One bar row per activity type in this period, each added to the breakdown layout in
            // list order.
            for (ActivityTotal total : activity_breakdown.activities) {

                LinearLayout activities_breakdown_row = (LinearLayout) inflater.inflate(R.layout.dashboard_stats_breakdown_row, parent, false);

                ImageView activity_breakdown_right = (ImageView) activities_breakdown_row.findViewById(R.id.activity_breakdown_right);
                View activity_breakdown_centre = (View) activities_breakdown_row.findViewById(R.id.activity_breakdown_centre);
                ImageView activity_breakdown_left = (ImageView) activities_breakdown_row.findViewById(R.id.activity_breakdown_left);

                // Hiking shares the walking bar drawables. Any other activity type keeps the bar
                // drawables defined in the row layout.
                String type = null;
                if (total.activity_type.equals("Cycling")) {
                    type = "cycling";
                } else if (total.activity_type.equals("Running")) {
                    type = "running";
                } else if (total.activity_type.equals("Indoor cycling")) {
                    type = "indoor_cycling";
                } else if (total.activity_type.equals("Mountain biking")) {
                    type = "mountain_biking";
                } else if (total.activity_type.equals("Walking") || total.activity_type.equals("Hiking")) {
                    type = "walking";
                }

                // Drawable ids are looked up by name, for example progress_bar_bg_running for
                // Running; getIdentifier returns 0 if no drawable has that name.
                if (type != null) {
                    int right_stats_bar = activity.getResources().getIdentifier("progress_bar_right_cap_" + type, "drawable", activity.getPackageName());
                    int centre_stats_bar = activity.getResources().getIdentifier("progress_bar_bg_" + type, "drawable", activity.getPackageName());
                    int left_stats_bar = activity.getResources().getIdentifier("progress_bar_left_cap_" + type, "drawable", activity.getPackageName());
                    activity_breakdown_right.setBackgroundDrawable(activity.getResources().getDrawable(right_stats_bar));
                    activity_breakdown_centre.setBackgroundDrawable(activity.getResources().getDrawable(centre_stats_bar));
                    activity_breakdown_left.setBackgroundDrawable(activity.getResources().getDrawable(left_stats_bar));
                }

                activity_value_label = (TextView) activities_breakdown_row.findViewById(R.id.activity_value_label);
                activity_change_label = (TextView) activities_breakdown_row.findViewById(R.id.activity_change_label);

                double display_value = 0;
                double change_value = 0;
                String display_value_label = "";

                // Each metric branch sets the value that sizes the bar, its label and the stored
                // change percentage for that activity type.
                if (current_type == 1) {
                    display_value = total.distance*Util.getConversionFactor(activity);
                    if (display_value < 100) {
                        display_value_label += Util.round(display_value, 1);
                    } else
                        display_value_label += ((int) display_value);
                    display_value_label += Util.getDistanceIdentifier(activity);
                    change_value = total.distance_change;
                }

                if (current_type == 5) {
                    display_value = total.time;

                    if (total.time > 172800)
                        display_value_label = Util.formatDaysHours(total.time);
                    else
                        display_value_label = Util.formatShortTimeHoursMins(total.time);

                    change_value = total.time_change;
                }

                if (current_type == 6) {
                    display_value = total.activity_count;
                    display_value_label = total.activity_count + "";
                    change_value = total.acitivty_count_change;
                }

                if (current_type == 2) {
                    display_value = total.calories;
                    if (display_value == 0)
                        display_value_label = "-";
                    else
                        display_value_label = (int)display_value+" kcal";
                    change_value = total.calories_change;
                }

                // The number of decimals is chosen from max_value, not from this row's value, so
                // every speed row uses the same precision as the scale label.
                if (current_type == 4) {
                    display_value = total.distance*Util.getConversionFactor(activity)/((double)total.time/60d/60d);

                    if (max_value < 10)
                        display_value_label += "" + Util.round(display_value, 2);
                    else if (max_value < 100)
                        display_value_label += "" + Util.round(display_value, 1);
                    else
                        display_value_label += "" + ((int) display_value);
                    display_value_label += " " + Util.getSpeedIdentifier(activity);
                    change_value = total.speed_change;
                }

                // Pace rows show the stored speed_change figure as their change.
                if (current_type == 3) {
                    display_value = (1d / ((total.distance*Util.getConversionFactor(activity)/((double)total.time/60d/60d))))*3600d;
                    display_value_label = Util.formatShortTime((int)display_value);
                    change_value = total.speed_change;
                }

                String change_value_label_text = "";

                // A change of zero or NaN leaves the change label empty. Beyond 10% either way the
                // value is truncated to whole percent, e.g. -15.8 shows as "-15%".
                if (change_value != 0 && !Double.isNaN(change_value)) {
                    if (change_value > 0) {
                        if (change_value > 10)
                            change_value_label_text = "+" + ((int) change_value) + "%";
                        else
                            change_value_label_text = "+" + Util.round(change_value, 1) + "%";
                    } else {
                        if (change_value < -10)
                            change_value_label_text = ((int) change_value) + "%";
                        else
                            change_value_label_text = Util.round(change_value, 1) + "%";
                    }
                }

                activity_value_label.setText(display_value_label);
                activity_change_label.setText(change_value_label_text);

                // The icon name is the activity type in lower case with spaces removed and "130"
                // appended, so "Indoor cycling" looks up indoorcycling130.
                int icon = activity.getResources().getIdentifier(total.activity_type.toLowerCase().replaceAll(" ", "") + "130", "drawable", activity.getPackageName());

                ImageView activity_breakdown_icon = (ImageView) activities_breakdown_row.findViewById(R.id.activity_breakdown_icon);

                activity_breakdown_icon.setImageResource(icon);

                // The bar is scaled linearly against max_value. Example: a bar_width of 600,
                // max_value 20 and a value of 5 give 600 / 20 * 5 = 150 pixels. When max_value is
                // 0, every bar gets the full width.
                int bar_display_width = 0;
                if (max_value == 0)
                    bar_display_width = bar_width;
                else {
                    bar_display_width = (int) (((double)bar_width/max_value)*(double)display_value);
                }

                View activity_breakdown_centre_view = (View) activities_breakdown_row.findViewById(R.id.activity_breakdown_centre);
                activity_breakdown_centre_view.getLayoutParams().width = bar_display_width;

                activity_breakdown_layout.addView(activities_breakdown_row);
            }

            OutFrontApp outFrontApp = (OutFrontApp) activity.getApplication();
            // The divider is hidden on the last two rows of the list, and also on the third-last
            // row when the application shows ads.
            if (position == getCount()-1 || position == getCount()-2 || (outFrontApp.showAds() && position == getCount()-3)) {
                raw.findViewById(R.id.activity_breakdown_divider).setVisibility(View.GONE);
            }

            row_view = raw;

            return row_view;
        }
    }
}
