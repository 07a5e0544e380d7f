/*
 * Holds one recorded or downloaded activity: its summary values plus lists of location, heart
 * rate, cadence, power and photo samples. The add methods fold each new sample into running totals
 * (top speed, min and max heart rate, max cadence and power, ascent and descent). Only while the
 * creating flag is set, they also write the sample and refreshed summary columns through the app's
 * Database. So createInDB or setCreating must run before samples are added if they are to be
 * stored, and id must hold the local row id by then. The get...From and successfullySent methods
 * walk the sample lists in batches, and the Parcelable code copies the object, with its location,
 * heart rate, cadence and power lists, through a Parcel.
 */
package com.valrenia.outfrontfree.model.activity;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrenia.outfrontfree.OutFrontApp;
import com.valrenia.outfrontfree.model.caloriecounter.CalorieCounter;
import com.valrenia.outfrontfree.model.comment.Comment;
import com.valrenia.outfrontfree.model.db.Database;
import com.valrenia.outfrontfree.model.member.Member;
import com.valrenia.outfrontfree.util.Util;

import java.util.ArrayList;

public class MMTActivity implements Parcelable {

    /**
     * -1 means no local database row yet; setActivityPublic checks for it before writing.
     */
    public int id = -1; // local id
    /**
     * -1 means no remote id, in which case createInDB always inserts a new row.
     */
    public int activity_id = -1; // remote id
    public String type = "";
    public int author_id;
    public String author = "";
    public String author_avatar;
    public String title = "";
    public boolean complete;
    public boolean _public;
    public String start_area = "";
    public String start_country = "";
    public String start_country_code = "";
    public String end_area = "";
    public String end_country = "";
    public String end_country_code = "";
    public String notes = "";
    public String activity_type = "";
    public int duration = 0;
    public int paused_time = 0;
    public int[] heart_rate_zones;
    public int[] power_zones;
    public int calories = 0;
    /**
     * The sample counts start at -1; addLocation sets location_count to the list size only when
     * asked to update global data.
     */
    public int location_count = -1;
    public int speed_count = -1;
    public int distance_count = -1;
    public int cadence_count = -1;
    public int power_count = -1;
    public int heart_rate_count = -1;
    public int segment_count;
    public int photo_count;
    public String photo_preview = "";
    /**
     * Start time of the activity; 0 means unset, and addLocation fills it from the first location
     * it receives.
     */
    public long timestamp = 0;
    public double distance = 0;
    public double top_speed = 0;
    public double min_heart_rate = 0;
    public double max_heart_rate = 0;
    public double max_cadence = 0;
    public double max_power = 0;
    public double ascent = 0;
    public double descent = 0;
    /**
     * -999 marks no position; addLocation only updates duration for locations whose latitude is
     * not -999.
     */
    public double latitude = -999;
    public double longitude = -999;
    public double power_norm = 0;
    public double power_avg = 0;
    public double power_vi;
    /**
     * Smoothed elevation of the previous location, which addLocation uses to measure each climb or
     * drop.
     */
    double last_elevation;
    public double power_ae = 0;
    public double power_wpk = 0;
    public double power_w = 0;
    public double power_if = 0;
    public double power_tl = 0;
    public double power_ad = 0;
    public double power_threshold = 0;
    public boolean locations_loaded;
    public boolean data_loaded;
    public boolean downloaded;
    public boolean metadata_loaded;
    public boolean has_locations;
    public double heart_rate_threshold = 0;
    public ArrayList<Member> likers;
    public ArrayList<String> tags;
    public ArrayList<MMTLocation> locations;
    public ArrayList<Comment> comments;
    public ArrayList<HeartRate> heart_rates;
    public ArrayList<Cadence> cadences;
    public ArrayList<Power> powers;
    public ArrayList<Photo> photos;
    /**
     * Gates every database insert in the add methods; set by setCreating or createInDB, and
     * carried through the parcel.
     */
    private boolean creating = false;

    /**
     * Batch cursors: getLocationsFrom and getHeartRatesFrom record the index of the last sample
     * they returned, and successfullySent copies those into the search-from indexes where the next
     * scan starts.
     */
    int last_location_index = 0;
    int l_search_from_index = 0;
    int last_sent = -1;
    int last_heart_rate_index = 0;
    int hr_search_from_index = 0;


    //CONSTRUCTOR

    public MMTActivity(String type) {
        this.type = type;
        initializeCollections();
    }

    /**
     * Replaces every sample and social list with a new empty one, dropping any contents; the
     * constructor calls it so the add methods always find a list to append to.
     */
    public void initializeCollections(){
        likers = new ArrayList<>();
        comments =  new ArrayList<>();
        tags = new ArrayList<>();
        locations = new ArrayList<>();
        heart_rates = new ArrayList<>();
        cadences = new ArrayList<>();
        powers = new ArrayList<>();
        photos = new ArrayList<>();
    }

    //MMTActivity DB stuff

    public void setCreating(){
        creating = true;
    }

    /**
     * Looks up the local row for a known remote id first, so a downloaded activity is not inserted
     * twice. A new row is inserted when there is no remote id or the lookup returns -1, and its id
     * is returned; otherwise id keeps the existing row's id and -1 is returned. Either way
     * creating becomes true, so later add calls write samples under id.
     */
    public int createInDB(OutFrontApp app) {
        creating = true;
        Database db = app.getDatabase();
        if (this.activity_id != -1) {
            this.id = db.getActivityIdByActivityId(this.activity_id);
        }
        if (this.id == -1 || this.activity_id == -1) {
            this.id = (int) db.insertActivity(author, author_id, title, activity_type, _public, complete, activity_id, getTagString(), notes, timestamp, duration, distance, latitude, longitude, downloaded, power_norm, power_avg, power_vi, power_ae, power_wpk, power_w, power_if, power_tl, power_ad, power_threshold, power_zones, heart_rate_threshold, heart_rate_zones);
            return this.id;
        }
        return -1;
    }

    /**
     * Each of these setters changes the field and writes it to the row for id straight away.
     */
    public void setDownloaded(OutFrontApp app) {
        downloaded = true;
        Database db = app.getDatabase();
        db.setActivityDownloaded(this.id);
    }

    public void updatePausedTime(int pausedTime, OutFrontApp app) {
        this.paused_time = pausedTime;
        Database db = app.getDatabase();
        db.updateActivityPausedTime(this.id, pausedTime);
    }

    public void updateCalories(int calories, OutFrontApp app) {
        this.calories = calories;
        Database db = app.getDatabase();
        db.updateActivityCalories(this.id, calories);
    }

    //LOCATIONS

    public ArrayList<MMTLocation> getLocationsFrom(double origin, Service service) {
        ArrayList<MMTLocation> temp_locs = new ArrayList<>();
        // get the set of locations to send, max 20, need the index to set when confirmed
        for (int i = l_search_from_index; i < locations.size(); i++) {
            MMTLocation loc = this.locations.get(i);
            if (loc.timestamp > origin) {
                temp_locs.add(loc);
                last_location_index = i;
                if (temp_locs.size() == 20) {
                    break;
                }
            }
        }
        return temp_locs;
    }

    /**
     * Same batching as getLocationsFrom, over heart rates with their own pair of indexes.
     */
    public ArrayList<HeartRate> getHeartRatesFrom(double origin) {
        // get the set of heart rates to send, max 20, need the index to set when confirmed
        ArrayList<HeartRate> tmp_heartrates = new ArrayList<>();
        for (int i = hr_search_from_index; i < heart_rates.size(); i++) {
            HeartRate hr = this.heart_rates.get(i);
            if (hr.timestamp > origin) {
                tmp_heartrates.add(hr);
                last_heart_rate_index = i;
                if (tmp_heartrates.size() == 20) {
                    break;
                }
            }
        }
        return tmp_heartrates;
    }

    /**
     * Matches activity_time with exact double equality and returns the first hit, or null when
     * none matches.
     */
    public MMTLocation getLocationAt(double activity_time) {
        for (int i = 0; i < locations.size(); i++) {
            MMTLocation loc = locations.get(i);
            if (loc.activity_time == activity_time) {
                return loc;
            }
        }
        return null;
    }

    /**
     * The next scan starts at the last returned sample itself, not after it; that sample is only
     * picked again if its timestamp is greater than the next origin passed in.
     */
    public void successfullySent() {
        // update search from index here
        l_search_from_index = last_location_index;
        hr_search_from_index = last_heart_rate_index;
    }

    /**
     * Appends one location and updates the running summary; when updateGlobalData is false,
     * duration and location_count are left as they are.
     */
    public void addLocation(MMTLocation mmtLocation, OutFrontApp app, boolean updateGlobalData) {
        Database db = app.getDatabase();
        // The first location sets the start time and start position.
        if (this.timestamp == 0) {
            this.timestamp = (long) mmtLocation.timestamp;
            latitude = mmtLocation.lat;
            longitude = mmtLocation.lng;
        }
        if (mmtLocation.lat != -999) {
            if (timestamp == 0) {
                this.timestamp = (long) mmtLocation.timestamp;
            }
            if (updateGlobalData) {
                // Duration in timestamp units, truncated to int; e.g. a start of 1000 and a
                // location at 1600 give 600.
                duration = (int) (mmtLocation.timestamp - timestamp);
            }
        }
        if (locations.size() >= 4) {
            //SMA (simple moving averages)
            //smoothedEle = data[0] + data[1] + data[2] + data[3] + data[4 (current)] / 5;
            double sum = mmtLocation.detected_ele;
            // Adds the raw elevations of the last four stored locations; e.g. 100, 102, 104, 106
            // with a current 108 gives 520 / 5 = 104.
            for (int i = 1; i < 5; i++) {
                sum += locations.get(locations.size() - i).detected_ele;
            }
            mmtLocation.smoothed_ele = sum / 5;
        } else {
            // With fewer than four earlier points the raw elevation is used as is.
            mmtLocation.smoothed_ele = mmtLocation.detected_ele;
        }
        // The first location has no predecessor, so it adds nothing to ascent or descent; later
        // ones add the rise or fall between smoothed elevations, e.g. 104 after 101 adds 3 to
        // ascent.
        if (locations.size() > 0) {
            double change = mmtLocation.smoothed_ele - last_elevation;
            if (change > 0) {
                ascent += change;
            }
            if (change < 0) {
                descent += (0 - change);
            }
        }
        // Must be stored before the next call, which measures its change against this value.
        last_elevation = mmtLocation.smoothed_ele;
        locations.add(mmtLocation);

        if (mmtLocation.speed > this.top_speed) {
            this.top_speed = mmtLocation.speed;
        }
        if (creating) {
            // The raw elevation is stored here, not the smoothed one.
            db.insertLocation(id, mmtLocation.lat, mmtLocation.lng, mmtLocation.detected_ele, mmtLocation.distance, mmtLocation.speed, mmtLocation.timestamp, Util.formatSQLTime(mmtLocation.timestamp));
            CalorieCounter cc = app.getCalorieCounter();
            // Weight is read again on each stored location; a missing value reads as 0, which
            // skips the calorie update.
            SharedPreferences settings = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
            float weight = settings.getFloat("Weight", 0);
            if (!settings.getBoolean("KG", true)) weight = weight * 0.453592f; // stored in pounds
            if (weight != 0) {
                // Divides by duration / 3600, so with duration in seconds this is distance per
                // hour; e.g. distance 5 at duration 1800 gives 5 / 0.5 = 10.
                double speed = mmtLocation.distance / ((this.duration / 60.0) / 60.0);
                db.updateActivityCalories(id, cc.getCaloriesBurnedDoing(this.activity_type, this.duration, speed, weight));
            }
            // A duration of 0, at the first point or while updateGlobalData leaves it unset,
            // writes the start position and start timestamp to the row.
            if (this.duration == 0) {
                db.setActivityLocation(mmtLocation.lat, mmtLocation.lng, id);
            }
            // The location's distance value is written as the activity distance; the distance
            // field of this object is not changed here.
            db.updateActivityDistance(mmtLocation.distance, id);
            if (this.duration == 0) {
                db.setActivityTimestamp(timestamp, id);
            }
            db.updateActivityDuration(this.duration, id);
        }
        if (updateGlobalData) {
            this.location_count = locations.size();
        }
    }

    public void addLocations(ArrayList<MMTLocation> mmtLocations, boolean updateGlobalData, OutFrontApp app) {
        for (int i = 0; i < mmtLocations.size(); i++) {
            MMTLocation nextLoc = mmtLocations.get(i);
            addLocation(nextLoc, app, updateGlobalData);
        }
    }

    /**
     * Sets the speed of the location at activity time at; if there is none, a placeholder with
     * latitude and longitude -999 and elevation 0 is added without touching duration or
     * location_count.
     */
    public void setLocationSpeed(int ts, int at, double speed, OutFrontApp app) {
        MMTLocation in_list = getLocationAt(at);
        if (in_list == null) {
            in_list = new MMTLocation(ts, at, -999, -999, 0);
            in_list.speed = speed;
            addLocation(in_list, app, false);
        }
        // A location already in the list was added with its old speed, so top_speed has to be
        // checked again here.
        if (speed > this.top_speed) {
            this.top_speed = speed;
        }
        in_list.speed = speed;
    }

    /**
     * Like setLocationSpeed but for distance; neither top_speed nor the activity's distance field
     * is changed.
     */
    public void setLocationDistance(int ts, int at, double distance, OutFrontApp app) {
        MMTLocation in_list = getLocationAt(at);
        if (in_list == null) {
            in_list = new MMTLocation(ts, at, -999, -999, 0);
            in_list.distance = distance;
            addLocation(in_list, app, false);
        }
        in_list.distance = distance;
    }

    //HEART_RATES

    public void addHeartRate(HeartRate heartRate, OutFrontApp app) {
        heart_rates.add(heartRate);
        if (heartRate.hr > max_heart_rate) {
            max_heart_rate = heartRate.hr;
        }
        // The first sample seeds the minimum, because min_heart_rate starts at 0 and no reading
        // would fall below it.
        if (heart_rates.size() == 1 || heartRate.hr < min_heart_rate) {
            min_heart_rate = heartRate.hr;
        }
        if (creating) {
            Database db = app.getDatabase();
            db.insertHeartRate(id, heartRate.hr, heartRate.timestamp, Util.formatSQLTime(heartRate.timestamp));
        }
    }

    public void addHeartRates(ArrayList<HeartRate> mmtHeartRates, OutFrontApp app) {
        for (int i = 0; i < mmtHeartRates.size(); i++) {
            HeartRate nextHR = mmtHeartRates.get(i);
            addHeartRate(nextHR, app);
        }
    }

    public double getAverageHeartRate() {
        double avg_hr = 0;
        for (int i = 0; i < heart_rates.size(); i++) {
            HeartRate hr = heart_rates.get(i);
            avg_hr += hr.hr;
        }
        // With no samples this is 0 / 0, which gives NaN.
        avg_hr = avg_hr / heart_rates.size();
        return avg_hr;
    }

    //CADENCE

    public void addCadence(Cadence cadence, OutFrontApp app){
        cadences.add(cadence);
        if(cadence.cad > this.max_cadence){
            this.max_cadence = cadence.cad;
        }
        if(creating){
            Database db = app.getDatabase();
            db.insertCadence(this.id, cadence.cad, cadence.timestamp, Util.formatSQLTime(cadence.timestamp));
        }
    }

    public void addCadences(ArrayList<Cadence> mmtCadences, OutFrontApp app){
        for(Cadence cad : mmtCadences){
            addCadence(cad, app);
        }
    }

    public double getAverageCadence(){
        double tmp = 0;
        int count = 0;
        for(int i = 0; i < cadences.size(); i++){
            Cadence cad = cadences.get(i);
            double rpm = cad.cad;
            // Zero readings are left out of the average; e.g. 80, 0, 90 gives 170 / 2 = 85.
            if(rpm != 0){
                count++;
                tmp += rpm;
            }
        }
        if(count == 0){
            tmp = 0; //in case cadence sensor is present but not recording
        }else{
            tmp = (tmp / count);
        }
        return tmp;
    }

    //POWER

    public void addPower(Power power, OutFrontApp app){
        powers.add(power);
        if(power.pwr > this.max_power){
            this.max_power = power.pwr;
        }
        if(creating) {
            Database db = app.getDatabase();
            db.insertPower(this.id, power.pwr, power.timestamp, Util.formatSQLTime(power.timestamp), power.left_right_balance, power.left_torque_effectiveness, power.right_torque_effectiveness, power.left_pedal_smoothness, power.right_pedal_smoothness);
        }
    }

    public void addPhoto(Photo photo) {
        photos.add(photo);
    }

    public void setStartLocation(String areas, String countries, String cc, OutFrontApp app){
        this.start_area = areas;
        this.start_country = countries;
        this.start_country_code = cc;
        Database db = app.getDatabase();
        db.updateActivityStart(this.id, areas, countries, cc);
    }

    public void setEndLocation(String areas, String countries, String cc, OutFrontApp app){
        this.end_area = areas;
        this.end_country = countries;
        this.end_country_code = cc;
        Database db = app.getDatabase();
        db.updateActivityEnd(this.id, areas, countries, cc);
    }

    /**
     * Links the local row for id to the given remote id.
     */
    public void setActivityId(int activityId, OutFrontApp app){
        this.activity_id = activityId;
        Database db = app.getDatabase();
        db.updateActivityActivityId(this.id, activityId);
    }

    public void setComplete(OutFrontApp app){
        this.complete = true;
        Database db = app.getDatabase();
        db.updateActivityComplete(this.id);
    }

    public double getAveragePower() {
        // A nonzero stored average is returned as is; otherwise the mean of the power samples is
        // computed, which is NaN when there are none.
        if(power_avg != 0){
            return power_avg;
        }
        double avg_power = 0;
        for(int i = 0; i < powers.size(); i++){
            Power power = powers.get(i);
            avg_power += power.pwr;
        }
        avg_power = avg_power / powers.size();
        return avg_power;
    }

    public void addPowers(ArrayList<Power> mmtPowers, OutFrontApp app) {
        for(int i = 0; i < mmtPowers.size(); i++){
            Power nextPower = mmtPowers.get(i);
            addPower(nextPower, app);
        }
    }

    /**
     * Joins tags with commas and no spaces, e.g. run and hill give "run,hill"; no tags give an
     * empty string.
     */
    public String getTagString(){
        String result = "";
        for(int i = 0; i < tags.size(); i++){
            String tag = tags.get(i);
            result += tag;
            if(i != tags.size() - 1){
                result += ",";
            }
        }
        return result;
    }

    /**
     * Both end methods return 0 for an empty list, and otherwise the smoothed elevation of the
     * first or last location.
     */
    public double getStartElevation(){
        if(locations.size() == 0){
            return 0;
        }
        MMTLocation loc = locations.get(0);
        return loc.smoothed_ele;
    }

    public double getEndElevation(){
        if(locations.size() == 0){
            return 0;
        }
        MMTLocation loc = locations.get(locations.size() -1);
        return loc.smoothed_ele;
    }

    //Parcelable

    private MMTActivity(Parcel in) {
        // photos is not in the parcel, so it starts empty; speed_count, distance_count and the
        // batch cursors also keep their field defaults.
        readFromParcel(in);
        this.photos = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order and length of every array here must match readFromParcel exactly (12 ints, 13
        // strings, 8 booleans, 1 long, 22 doubles). Parcel.readIntArray and its kin throw when the
        // lengths differ.
        int[] intData = {this.id, this.activity_id, this.author_id, this.duration, this.paused_time, this.calories, this.location_count, this.cadence_count, this.power_count, this.heart_rate_count, this.segment_count, this.photo_count};
        dest.writeIntArray(intData);

        String[] stringData = {this.title, this.type, this.author, this.author_avatar, this.start_area, this.start_country, this.start_country_code, this.end_area, this.end_country, this.end_country_code, this.activity_type, this.notes, this.photo_preview};
        dest.writeStringArray(stringData);

        boolean[] booleanData = {this.complete, this._public, this.locations_loaded, this.data_loaded, this.creating, this.downloaded, this.metadata_loaded, this.has_locations};
        dest.writeBooleanArray(booleanData);

        long[] longData = {this.timestamp};
        dest.writeLongArray(longData);

        double[] doubleData = {this.top_speed, this.min_heart_rate, this.max_heart_rate, this.max_cadence, this.max_power, this.ascent, this.descent, this.distance, this.latitude, this.longitude, this.power_norm, this.power_avg, this.power_vi, this.power_ae, this.power_wpk, this.power_w, this.power_if, this.power_tl, this.power_ad, this.power_threshold, this.heart_rate_threshold, this.last_elevation};
        dest.writeDoubleArray(doubleData);

        // A null zone array is written as length -1, and createIntArray returns null for it, so
        // null survives the round trip.
        dest.writeIntArray(power_zones);
        dest.writeIntArray(heart_rate_zones);

        Member[] members = new Member[this.likers.size()];
        members = this.likers.toArray(members);
        dest.writeParcelableArray(members, flags);
        Comment[] c = new Comment[this.comments.size()];
        c = this.comments.toArray(c);
        dest.writeParcelableArray(c, flags);
        // The count goes first so readFromParcel can size the array that readStringArray fills.
        dest.writeInt(this.tags.size());
        String[] tagArray = new String[this.tags.size()];
        for(int i = 0; i < this.tags.size(); i++){
            tagArray[i] = this.tags.get(i);
        }
        dest.writeStringArray(tagArray);
        MMTLocation[] locs = new MMTLocation[this.locations.size()];
        locs = locations.toArray(locs);
        dest.writeParcelableArray(locs, flags);
        HeartRate[] heartRates = new HeartRate[this.heart_rates.size()];
        heartRates = this.heart_rates.toArray(heartRates);
        dest.writeParcelableArray(heartRates, flags);
        Cadence[] cads = new Cadence[cadences.size()];
        cads = cadences.toArray(cads);
        dest.writeParcelableArray(cads, flags);
        Power[] p = new Power[powers.size()];
        p = powers.toArray(p);
        dest.writeParcelableArray(p, flags);
    }

    /**
     * Reads fields in the same order writeToParcel writes them; each fixed-size array must match
     * the written length.
     */
    private void readFromParcel(Parcel in) {

        int[] intData = new int[12];
        in.readIntArray(intData);
        this.id = intData[0];
        this.activity_id = intData[1];
        this.author_id = intData[2];
        this.duration = intData[3];
        this.paused_time = intData[4];
        this.calories = intData[5];
        this.location_count = intData[6];
        this.cadence_count = intData[7];
        this.power_count = intData[8];
        this.heart_rate_count = intData[9];
        this.segment_count = intData[10];
        this.photo_count = intData[11];

        String[] stringData = new String[13];
        in.readStringArray(stringData);
        this.title = stringData[0];
        this.type = stringData[1];
        this.author = stringData[2];
        this.author_avatar = stringData[3];
        this.start_area = stringData[4];
        this.start_country = stringData[5];
        this.start_country_code = stringData[6];
        this.end_area = stringData[7];
        this.end_country = stringData[8];
        this.end_country_code = stringData[9];
        this.activity_type = stringData[10];
        this.notes = stringData[11];
        this.photo_preview = stringData[12];

        boolean[] booleanData = new boolean[8];
        in.readBooleanArray(booleanData);
        this.complete = booleanData[0];
        this._public = booleanData[1];
        this.locations_loaded = booleanData[2];
        this.data_loaded = booleanData[3];
        this.creating = booleanData[4];
        this.downloaded = booleanData[5];
        this.metadata_loaded = booleanData[6];
        this.has_locations = booleanData[7];

        long[] longData = new long[1];
        in.readLongArray(longData);
        this.timestamp = longData[0];

        double[] doubleData = new double[22];
        in.readDoubleArray(doubleData);
        this.top_speed = doubleData[0];
        this.min_heart_rate = doubleData[1];
        this.max_heart_rate = doubleData[2];
        this.max_cadence = doubleData[3];
        this.max_power = doubleData[4];
        this.ascent = doubleData[5];
        this.descent = doubleData[6];
        this.distance = doubleData[7];
        this.latitude = doubleData[8];
        this.longitude = doubleData[9];
        this.power_norm = doubleData[10];
        this.power_avg = doubleData[11];
        this.power_vi = doubleData[12];
        this.power_ae = doubleData[13];
        this.power_wpk = doubleData[14];
        this.power_w = doubleData[15];
        this.power_if = doubleData[16];
        this.power_tl = doubleData[17];
        this.power_ad = doubleData[18];
        this.power_threshold = doubleData[19];
        this.heart_rate_threshold = doubleData[20];
        this.last_elevation = doubleData[21];

        // the zone arrays are not allocated yet, so they are created from the parcel
        this.power_zones = in.createIntArray();
        this.heart_rate_zones = in.createIntArray();

        // Each list is rebuilt by casting the parcelables read with that element class's loader,
        // in the order they were written.
        Parcelable[] members = in.readParcelableArray(Member.class.getClassLoader());
        this.likers = new ArrayList<>();
        for(int i = 0; i < members.length; i++){
            this.likers.add((Member)members[i]);
        }
        Parcelable[] comms = in.readParcelableArray(Comment.class.getClassLoader());
        this.comments = new ArrayList<>();
        for(int i = 0; i < comms.length; i++){
            this.comments.add((Comment)comms[i]);
        }
        int tagArrayCount = in.readInt();
        String[] tagArray = new String[tagArrayCount];
        in.readStringArray(tagArray);
        this.tags = new ArrayList<>();
        for(int i = 0; i < tagArrayCount; i++){
            this.tags.add(tagArray[i]);
        }
        Parcelable[] locs = in.readParcelableArray(MMTLocation.class.getClassLoader());
        this.locations = new ArrayList<>();
        for(int i = 0; i < locs.length; i++){
            this.locations.add((MMTLocation)locs[i]);
        }
        Parcelable[] hrs = in.readParcelableArray(HeartRate.class.getClassLoader());
        this.heart_rates = new ArrayList<>();
        for(int i = 0; i < hrs.length; i++){
            this.heart_rates.add((HeartRate)hrs[i]);
        }
        Parcelable[] cads = in.readParcelableArray(Cadence.class.getClassLoader());
        this.cadences = new ArrayList<>();
        for(int i = 0; i < cads.length; i++){
            this.cadences.add((Cadence)cads[i]);
        }
        Parcelable[] powers = in.readParcelableArray(Power.class.getClassLoader());
        this.powers = new ArrayList<>();
        for(int i = 0; i < powers.length; i++){
            this.powers.add((Power)powers[i]);
        }
    }

    /**
     * Lets Android rebuild activities from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<MMTActivity> CREATOR = new Parcelable.Creator<MMTActivity>() {
        @Override
        public MMTActivity createFromParcel(Parcel source) {
            return new MMTActivity(source);
        }

        @Override
        public MMTActivity[] newArray(int size) {
            return new MMTActivity[size];
        }
    };

    /**
     * Writes to the database only when a local row exists; before that the value is kept in memory
     * only.
     */
    public void setActivityPublic(boolean _public, OutFrontApp app) {
        this._public = _public;
        if(this.id != -1){
            Database db = app.getDatabase();
            db.updateActivityPublic(this.id, this._public);
        }
    }
}
