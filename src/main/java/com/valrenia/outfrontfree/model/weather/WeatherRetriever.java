/*
 * Fetches current weather for a latitude and longitude on its own thread and hands the result to a
 * WeatherRequester. After start(), run() sends an HTTPS GET to a forecast endpoint built from the
 * coordinates, reads the whole body into memory, parses it as JSON and copies six fields of its
 * "currently" object into a map. The requester then gets weatherRetrieved with that map, or
 * failedToRetrieveWeather on a non-200 status or any exception. Callbacks run on this worker
 * thread, not on the thread that started it.
 */
package com.valrenia.outfrontfree.model.weather;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WeatherRetriever extends Thread
{
    WeatherRequester requester;
    private double lat;
    private double lng;

    public WeatherRetriever(double lat, double lng, WeatherRequester requester)
    {
        super();

        this.lat = lat;
        this.lng = lng;
        this.requester = requester;
    }

    public void run()
    {
        try
        {
            // Coordinates use Java's default double formatting, so lat 51.5 and lng -0.12 end the
            // URL with "/51.5,-0.12".
            String url = "https://api.darksky.net/forecast/YOUR_DARKSKY_API_KEY/" +
                    this.lat + "," + this.lng;

            URL obj = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

            // Both timeouts are 15 seconds; a stalled connect or read throws, ends in the catch
            // block and is reported as a failure.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");

            int responseCode = conn.getResponseCode();
            InputStream in = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = new byte[512];
            int count;

            // Copies the body in 512-byte chunks until read returns -1 at end of stream.
            while ((count = in.read(data)) != -1) {
                os.write(data, 0, count);
            }

            String result = new String(os.toByteArray());

            JSONObject jsonObject = new JSONObject(result);

            if (responseCode == HttpsURLConnection.HTTP_OK)
            {
                // getDouble, getInt and getString throw if a key is missing or not convertible,
                // which also ends in failedToRetrieveWeather.
                JSONObject currently = (JSONObject) jsonObject.get("currently");
                HashMap<String, Object> map = new HashMap<String, Object>();

                double pressure = currently.getDouble("pressure");
                // Doubles are narrowed to Float for the map and the bearing is stored as Integer,
                // all under keys prefixed "weather_".
                map.put("weather_pressure", new Float(pressure));

                String summary = currently.getString("summary");
                map.put("weather_summary", summary);

                double temperature = currently.getDouble("temperature");
                map.put("weather_temperature", new Float(temperature));

                double wind = currently.getDouble("windSpeed");
                map.put("weather_wind_speed", new Float(wind));

                int windBearing = currently.getInt("windBearing");
                map.put("weather_wind_bearing", new Integer(windBearing));

                double humidity = currently.getDouble("humidity");
                map.put("weather_humidity", new Float(humidity));

                requester.weatherRetrieved(map);
            }
            else
            {
                requester.failedToRetrieveWeather();
            }
        }
        catch (Exception ex)
        {
            // Network, HTTP and JSON errors alike are logged here and reported as a single failure
            // callback.
            ex.printStackTrace();
            requester.failedToRetrieveWeather();
        }
    }
}
