package com.valrenia.outfrontfree.util;

public class GPS
{
	
	/**
	 * This buffer is shared by all calls, which is why convert is synchronized.
	 */
	private static StringBuilder sb = new StringBuilder(20); 
    /**
     * Returns a GPS reference that can be used by the ExifInterface class.
     */
    public static String latitudeRef(double latOrLong){
        // Zero and positive values give "N".
        return latOrLong < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double latOrLong){
        return latOrLong < 0.0d ? "W" : "E";
    }

    /**
     * Returns a string that can be used by the ExifInterface class.
     */
    public static final synchronized String convert(double latOrLong)
    {
        latOrLong = Math.abs(latOrLong);
        int degree = (int) latOrLong;
        latOrLong *= 60;
        latOrLong -= (degree * 60.0d);
        int minute = (int) latOrLong;
        latOrLong *= 60;
        latOrLong -= (minute * 60.0d);
        int second = (int) (latOrLong * 1000.0d);
        sb.setLength(0);
		sb.append(degree);
		sb.append("/");
		sb.append(1);
		sb.append(",");
		sb.append(minute);
		sb.append("/");
		sb.append(1);
		sb.append(",");
		sb.append(second);
		sb.append("/");
		sb.append(1000);
		sb.append(",");
		
		return sb.toString();
    }
}
