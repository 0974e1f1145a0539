package com.zenvivik.voicelock.screen.pin.pattern.voicelockscreen.Appdata.permission;

import android.os.Build;

public class SmartBarUtils
{
    // True when the device's Build class exposes a hasSmartBar() method.
    public static boolean isSmartBarDevice()
    {
        boolean result = false;
        try
        {
            // getMethod throws when the method is missing rather than returning null, so absence
            // ends in the catch and false.
            result = Build.class.getMethod("hasSmartBar") != null;
        }
        catch (Exception localException)
        {
        }
        return result;
    }
}
