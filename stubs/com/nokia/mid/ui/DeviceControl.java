/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It stands for the
 * phone's backlight, a device the emulator does not have, so setting the lights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
