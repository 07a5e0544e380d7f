/*
 * Reads the phone's maker, model and Android release straight from android.os.Build; the values
 * are fixed for the process and need no setup.
 */
package com.valrenia.outfrontfree.model;

import android.os.Build;

/**
 * The phone's maker, model and Android version, sent with uploaded activities.
 */
public class DeviceInfo
{

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getModel()
    {
        return Build.MODEL;
    }

    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

}
