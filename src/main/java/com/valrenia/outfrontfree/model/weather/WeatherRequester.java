/*
 * Callback contract through which a weather fetch reports either a parsed reading or a failure.
 */
package com.valrenia.outfrontfree.model.weather;

import java.util.HashMap;

public interface WeatherRequester
{
    public void weatherRetrieved(HashMap<String, Object> map);
    public void failedToRetrieveWeather();
}
