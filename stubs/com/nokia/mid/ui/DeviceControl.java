package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API, which no registry serves. The backlight is the phone's own
 * device, so setting it does nothing here.
 */
public class DeviceControl
{
    public static void setLights(int num,int level)
    {
    }
}
