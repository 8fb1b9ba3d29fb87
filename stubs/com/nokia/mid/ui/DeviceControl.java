// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. There is no backlight or
// vibrator here: it prints one line when the backlight level changes and one per vibration, so a
// run shows what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl {

    //------------------------------------------------------------------------------------------
    // last backlight level set, -1 before the first call
    //------------------------------------------------------------------------------------------
    private static int lightLevel = -1;

    //------------------------------------------------------------------------------------------
    // set the level (0 = off, 100 = full) of a light
    //------------------------------------------------------------------------------------------
    public static void setLights(int num, int level) {
        if (level != lightLevel) {
            lightLevel = level;
            System.out.println("DeviceControl: lights " + num + " at " + level);
        }
    }

    //------------------------------------------------------------------------------------------
    // run the vibrator at freq (0..100) for duration milliseconds
    //------------------------------------------------------------------------------------------
    public static void startVibra(int freq, long duration) {
        System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
    }
}
