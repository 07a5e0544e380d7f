/*
 * A bare latitude and longitude pair, with public fields and no behaviour.
 */
package com.valrenia.outfrontfree.model.route;

/**
 * One point of a planned route, as drawn by Map.addRoute.
 */
public class RouteLocation {
    public double lat;
    public double lng;
}
