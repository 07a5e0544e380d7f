/*
 * Static helpers that keep no state between calls. The unit helpers all read the "Units" key of
 * the default preferences file, so a factor and its identifier agree for the same setting. The
 * dialog helpers cast the given Activity to a requester interface inside their button handlers, so
 * the activity must implement that interface before a button is pressed. The permission helpers
 * return true at once when the permission is granted; otherwise they ask with a Tracking request
 * code and return false.
 */
package com.valrenia.outfrontfree.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrenia.outfrontfree.R;
import com.valrenia.outfrontfree.model.Constants;
import com.valrenia.outfrontfree.model.activity.MMTActivity;
import com.valrenia.outfrontfree.view.component.map.Map;
import com.valrenia.outfrontfree.view.tracking.Tracking;
import com.valrenia.outfrontfree.view.upgrade.Upgrade;

import org.osmdroid.views.overlay.TilesOverlay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: server URLs, units and formatting, bitmaps, dialogs and
 * permissions.
 */
public class Util
{

    /**
     * Every API call goes to this host, whatever placeholder host the caller wrote.
     */
    private static final String API_HOST = "https://www.tracker-app.example";

    /**
     * Keeps the path of the given URL ("/api2/<method>") and puts it on the API host. The result
     * only depends on the path, so requests and replies compare equal in every process.
     */
    public static String getAPIURL(String url)
    {
        return API_HOST + url.substring(url.indexOf('/', url.indexOf("://") + 3));
    }

    /**
     * Pairs keys and values by index. Without lists there are no parameters and the result is
     * null, so the call is sent without a body.
     */
    public static HashMap<String, String> buildHashMap(ArrayList<String> keys, ArrayList<String> values)
    {
        // Two empty lists give an empty map, not null.
        if (keys == null || values == null)
            return null;

        HashMap<String, String> map = new HashMap<String, String>();
        // The loop runs over keys, so values needs at least as many entries. When a key repeats,
        // the value from its last occurrence is kept.
        for (int i = 0; i < keys.size(); i++)
            map.put(keys.get(i), values.get(i));
        return map;
    }

    /**
     * The token the web pages take with a member id: the lowercase hex MD5 of the id in decimal,
     * for example 42 gives md5("42").
     */
    public static String getHashedMID(int member_id)
    {
        try
        {
            // The id is hashed as its decimal text with any sign, so -1 hashes the two characters
            // "-1".
            byte[] digest = MessageDigest.getInstance("MD5").digest(("" + member_id).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Under %x a negative byte prints as its unsigned value, and %02x keeps the leading
            // zero. Every byte therefore gives two digits, and the result always has 32
            // characters.
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e)
        {
            // MD5 and UTF-8 come with the Java platform, so the checked exceptions are rethrown
            // unchecked instead of being declared.
            throw new RuntimeException(e);
        }
    }

    /**
     * Great-circle distance in kilometres.
     */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // This is the haversine formula on a sphere of radius 6371 km. One degree of latitude
        // along a meridian comes out at about 111.19 km.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * "Crème brûlée" becomes "Creme brulee".
     */
    public static String removeAccents(String text)
    {
        // NFD splits an accented letter into its base letter and combining marks, and \p{M}
        // deletes the marks. Letters with no decomposition, such as ø, are kept as they are.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Total size in bytes of the files under dir.
     */
    public static long folderSize(File dir)
    {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, so such a path counts as 0.
        // Subfolders are added up by recursion.
        if (files != null)
            for (File file : files)
                size += file.isDirectory() ? folderSize(file) : file.length();
        return size;
    }

    /**
     * Unix seconds as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public static String formatSQLTime(double timestamp)
    {
        // A new formatter is made on each call because SimpleDateFormat instances must not be
        // shared between threads. Locale.US keeps the digits ASCII whatever the user's language.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds are turned into milliseconds, and the long cast drops any fraction of a
        // millisecond.
        return format.format(new Date((long) (timestamp * 1000)));
    }

    /**
     * False when the track has a gap of more than five minutes between two fixes. Paused time is
     * already taken out of the timestamps, so such a gap means tracking was stopped in the
     * background.
     */
    public static boolean checkActivityIntegrity(MMTActivity activity, Context context)
    {
        // Each fix is compared with the one before it. A gap of exactly 300 s passes and 301 s
        // fails, and a track with fewer than two fixes always passes.
        for (int i = 1; i < activity.locations.size(); i++)
            if (activity.locations.get(i).timestamp - activity.locations.get(i - 1).timestamp > 300)
                return false;
        return true;
    }

    // ----- Units and formatting

    /**
     * The "Units" value used until the user picks one: miles in the US and the UK, kilometres
     * elsewhere.
     */
    public static String getDefaultDistanceUnit()
    {
        String country = Locale.getDefault().getCountry();
        return country.equals("US") || country.equals("GB") ? "miles" : Constants.KILOMETRES;
    }

    private static String getUnits(Context context)
    {
        // The unit is read on every call, so a change in settings shows at once in all the helpers
        // below.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS)
                .getString("Units", getDefaultDistanceUnit());
    }

    /**
     * Multiplier from kilometres to the chosen distance unit.
     */
    public static double getConversionFactor(Context context)
    {
        String units = getUnits(context);
        // The factors are 0.621371 miles and 0.539957 nautical miles per kilometre. Any other
        // stored value, including the kilometres constant, gives 1.0. For example, 10 km shows as
        // 6.21371 mi.
        if (units.equals("miles"))
            return 0.621371;
        if (units.equals("nautical_miles"))
            return 0.539957;
        return 1.0;
    }

    /**
     * As getConversionFactor, with nautical miles counted as kilometres.
     */
    public static double getConversionFactorNotNautical(Context context)
    {
        // Here "nautical_miles" falls through to 1.0 along with every other value.
        return getUnits(context).equals("miles") ? 0.621371 : 1.0;
    }

    /**
     * Multiplier from metres to the chosen elevation unit: feet with miles, else metres.
     */
    public static double getElevationConversionFactor(Context context)
    {
        // The factor is 3.28084 feet per metre; a nautical-miles setting keeps elevation in
        // metres.
        return getUnits(context).equals("miles") ? 3.28084 : 1.0;
    }

    public static String getDistanceIdentifier(Context context)
    {
        String units = getUnits(context);
        return units.equals("miles") ? "mi" : units.equals("nautical_miles") ? "nm" : "km";
    }

    public static String getSpeedIdentifier(Context context)
    {
        String units = getUnits(context);
        return units.equals("miles") ? "mph" : units.equals("nautical_miles") ? "kn" : "km/h";
    }

    public static String getElevationIdentifier(Context context)
    {
        return getUnits(context).equals("miles") ? "ft" : "m";
    }

    /**
     * Steps per minute for activities on foot, else revolutions per minute.
     */
    public static String getCadenceUnits(Context context, String activityType)
    {
        // Lowercasing and substring matching make types such as "Trail Running" or "Nordic
        // walking" count as on foot.
        String type = activityType.toLowerCase();
        if (type.contains("running") || type.contains("walking") || type.contains("hiking"))
            return "spm";
        return context.getResources().getString(R.string.rpm);
    }

    /**
     * Rounds half up and drops trailing zeros: round(3.456, 2) is "3.46", round(8.125, 2) is
     * "8.13", round(0.04, 1) is "0".
     */
    public static String round(double value, int places)
    {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinities, so those values
        // come back as Java prints them, "NaN" or "Infinity".
        if (Double.isNaN(value) || Double.isInfinite(value))
            return "" + value;
        // valueOf works from the double's shortest decimal text, which is why 8.125 rounds up as
        // written. toPlainString avoids exponent form after the zeros are stripped, so
        // round(100.0, 0) gives "100" rather than "1E+2".
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Nearest multiple of 0.5.
     */
    public static double roundToHalf(double value)
    {
        // Math.round rounds halves towards positive infinity. So 2.25 becomes 4.5, then 5, then
        // 2.5, while -2.25 becomes -4.5, then -4, then -2.0.
        return Math.round(value * 2) / 2.0;
    }

    /**
     * Minutes and seconds: 300 is "5:00".
     */
    public static String formatShortTime(int seconds)
    {
        // Minutes are not capped at 59, so 3900 gives "65:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Hours and minutes: 3660 is "1:01".
     */
    public static String formatShortTimeHoursMins(int seconds)
    {
        // Leftover seconds are dropped, so 3599 gives "0:59".
        return String.format(Locale.US, "%d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    /**
     * Hours and minutes, for the "(H:M)" labels.
     */
    public static String formatHoursMinutes(int seconds, Context context)
    {
        return formatShortTimeHoursMins(seconds);
    }

    /**
     * Days and hours: 183600 is "2d 3h".
     */
    public static String formatDaysHours(int seconds)
    {
        return (seconds / 86400) + "d " + (seconds / 3600 % 24) + "h";
    }

    /**
     * Stopwatch form: 3725 is "01:02:05".
     */
    public static String formatTime(int seconds)
    {
        // Hours are not capped at 24, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Unix seconds as a medium date in the user's locale.
     */
    public static String formatShortDate(long timestamp)
    {
        // timestamp is a long, so the multiply is done in long arithmetic. The format uses the
        // default locale and time zone, unlike formatSQLTime.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(timestamp * 1000));
    }

    /**
     * "road cycling" becomes "Road cycling".
     */
    public static String toSentenceCase(String text)
    {
        if (text.isEmpty())
            return text;
        // The rest of the text is lowercased too, so "GPS run" becomes "Gps run".
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * The display name of a map type key; the key is also its string resource name.
     */
    public static String getFriendlyMapType(Context context, String mapType)
    {
        return getStringResourceByName(context, mapType);
    }

    /**
     * The string resource with this name, or the name itself when there is none.
     */
    public static String getStringResourceByName(Context context, String name)
    {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists.
        return id == 0 ? name : context.getResources().getString(id);
    }

    /**
     * The display texts of raw array values, in the same order; callers keep matching on the raw
     * values.
     */
    public static String[] createLocalizedArrayFromArray(Context context, String[] raw)
    {
        String[] localized = new String[raw.length];
        for (int i = 0; i < raw.length; i++)
            localized[i] = getStringResourceByName(context, raw[i]);
        return localized;
    }

    // ----- Layout and bitmaps

    /**
     * Density-independent pixels to pixels.
     */
    public static int getScaledPixels(int dp, Context context)
    {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. For example, 3
        // dp at density 1.5 is 4.5, plus 0.5, which gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getStatusBarHeight(Context context)
    {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context)
    {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name)
    {
        // The lookup is in the platform's "android" package, and a device without the dimension
        // reports 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /**
     * A new bitmap with the corners rounded to radius pixels; the source is left as it is.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The opaque rounded rectangle is drawn first, as a mask. SRC_IN, set on the next line,
        // keeps source pixels only where the mask was painted, so the corners stay transparent. A
        // transfer mode affects only the draws made after it is set, so these two steps must stay
        // in this order.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * A new bitmap of the given width, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width)
    {
        // The float cast makes the multiply happen before any division. For example, 400x300
        // scaled to width 200 gives a height of 150, and a very flat image still gets at least one
        // row.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A null source rectangle draws the whole bitmap, and the filter flag smooths it while it
        // is resized.
        new Canvas(scaled).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height)
    {
        // The rectangle must lie inside bitmap, or Bitmap.createBitmap throws
        // IllegalArgumentException.
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /**
     * A blurred copy, scale times the size of the source: a box blur of radius pixels, across
     * and then down.
     */
    public static Bitmap fastblur(Bitmap source, float scale, int radius)
    {
        // The blur runs on a smaller copy, which costs less and widens the effect of radius; the
        // result stays at the reduced size. For example, scale 0.25 on a source 400 px wide blurs
        // a copy 100 px wide.
        Bitmap bitmap = scaleBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // The first pass treats each row as a line of w pixels one apart, with rows starting w
        // apart.
        boxBlur(pixels, w, h, 1, w, radius);
        // The second pass treats each column as a line of h pixels w apart, with columns starting
        // one apart. Together the two passes make a two-dimensional box blur.
        boxBlur(pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each of count lines of length pixels over 2 * radius + 1 neighbours, edges
     * repeated. Pixels of a line are stride apart, lines start step apart.
     */
    private static void boxBlur(int[] pixels, int length, int count, int stride, int step, int radius)
    {
        // Each line is copied out first, because pixels is overwritten in place while the window
        // still needs the original values.
        int[] line = new int[length];
        int n = 2 * radius + 1;
        for (int l = 0; l < count; l++)
        {
            int start = l * step;
            for (int i = 0; i < length; i++)
                line[i] = pixels[start + i * stride];

            int[] sum = new int[4];
            // Seeds the window for pixel 0 using clamped indices. With radius 2 the sum is line[0]
            // three times plus line[1] and line[2].
            for (int i = -radius; i <= radius; i++)
                addPixel(sum, line[Math.min(Math.max(i, 0), length - 1)], 1);

            for (int i = 0; i < length; i++)
            {
                // The sums are kept per channel (alpha, red, green, blue). Each is divided by n,
                // truncating, and packed back as ARGB.
                pixels[start + i * stride] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
                // Slides the window one step by adding the pixel that enters at i + radius + 1 and
                // removing the one that leaves at i - radius, both clamped to the line. Each
                // output pixel therefore costs the same whatever the radius.
                addPixel(sum, line[Math.min(i + radius + 1, length - 1)], 1);
                addPixel(sum, line[Math.max(i - radius, 0)], -1);
            }
        }
    }

    private static void addPixel(int[] sum, int pixel, int sign)
    {
        // An unsigned shift is used for alpha because a signed shift would make alpha values above
        // 127 negative.
        sum[0] += sign * (pixel >>> 24);
        sum[1] += sign * ((pixel >> 16) & 0xff);
        sum[2] += sign * ((pixel >> 8) & 0xff);
        sum[3] += sign * (pixel & 0xff);
    }

    /**
     * The bitmap as a JPEG in Base64, for the image parameter of setAvatar.
     */
    public static String convertToBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so any transparent pixels are flattened.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        // Base64.DEFAULT breaks the output into lines.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * One tile of the map's loading grid, in the loading colours of its tiles overlay.
     */
    public static BitmapDrawable getLoadingTile(Map map)
    {
        TilesOverlay tiles = map.getOverlayManager().getTilesOverlay();
        int size = map.getTileProvider().getTileSource().getTileSizePixels();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(tiles.getLoadingBackgroundColor());
        Paint paint = new Paint();
        paint.setColor(tiles.getLoadingLineColor());
        // Grid lines are drawn every 16 pixels from the top and left edges, across a tile the size
        // the map's tile source uses.
        for (int i = 0; i < size; i += 16)
        {
            canvas.drawLine(0, i, size, i, paint);
            canvas.drawLine(i, 0, i, size, paint);
        }
        return new BitmapDrawable(map.getResources(), bitmap);
    }

    // ----- Dialogs and permissions

    /**
     * A message with an OK button.
     */
    public static void showMessageDialog(Activity activity, String message)
    {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * A message whose button tells the activity, a MessageRequester, through confirmed().
     */
    public static void showMessageDialog(final Activity activity, String message, String button)
    {
        // Because the dialog cannot be cancelled, its button, and so confirmed(), is the only way
        // out. The activity must implement MessageRequester, or the click throws
        // ClassCastException.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((MessageRequester) activity).confirmed();
                    }
                })
                .show();
    }

    /**
     * OK and Cancel, answered through the activity's ConfirmationRequester methods with id.
     */
    public static void showConfirmationDialog(final Activity activity, String message, final int id)
    {
        // The id is passed back so that one activity can tell several confirmations apart.
        // Dismissing with back or an outside touch calls neither method.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmationRequester) activity).confirmedOK(id);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmationRequester) activity).confirmedCancel(id);
                    }
                })
                .show();
    }

    /**
     * A text field filled with text; the button hands the entry to the activity's
     * textPromptReturned. numeric and password pick the keyboard and hide the entry.
     */
    public static void showTextPromptDialog(final Activity activity, String title, String text, String button, boolean numeric, boolean password)
    {
        final EditText input = new EditText(activity);
        input.setText(text);
        // A numeric field ignores password; the password variation is combined only with the text
        // class.
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0));
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextPromptRequester) activity).textPromptReturned(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Offers the upgrade for a PLUS map, with the map's thumbnail.
     */
    public static void showUpgradeMapsDialog(final Activity activity, String mapType, String friendlyName)
    {
        // When there is no map_thumb_ drawable for mapType the id is 0, and setIcon(0) shows no
        // icon.
        int thumbnail = activity.getResources().getIdentifier("map_thumb_" + mapType, "drawable", activity.getPackageName());
        new AlertDialog.Builder(activity)
                .setIcon(thumbnail)
                .setMessage(friendlyName + " is a PLUS map. Upgrade now?")
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(activity, Upgrade.class);
                        i.putExtra("__type", Constants.PLUS_UPGRADE_TYPE);
                        activity.startActivity(i);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Explains a gap in the track and offers to turn battery optimisation off for the app.
     */
    public static void showBatteryPopup(final Activity activity)
    {
        new AlertDialog.Builder(activity)
                .setMessage("Parts of this activity were not recorded. Battery optimisation can stop tracking in the background. Turn it off for this app?")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The request action needs the app's package, given as a package: URI, to
                        // know which app it asks about.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * True when the camera may be used; otherwise asks for it with Tracking.CAMERA_REQUEST.
     */
    public static boolean requestCameraPermissions(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The answer comes later in the activity's onRequestPermissionsResult with
        // Tracking.CAMERA_REQUEST, so false means "not yet", not "refused".
        // requestStoragePermissions works the same way with Tracking.STORAGE_REQUEST.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, Tracking.CAMERA_REQUEST);
        return false;
    }

    public static boolean hasStoragePermission(Activity activity)
    {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when storage may be written; otherwise asks for it with Tracking.STORAGE_REQUEST.
     */
    public static boolean requestStoragePermissions(Activity activity)
    {
        if (hasStoragePermission(activity))
            return true;
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Tracking.STORAGE_REQUEST);
        return false;
    }

}
