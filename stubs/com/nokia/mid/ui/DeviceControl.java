package com.nokia.mid.ui;

import org.microemu.device.DeviceFactory;

/**
 * Stand-in for the phone's Nokia UI device control, which no registry serves. The lights have no
 * counterpart on the host; the vibra request is handed on to the host device.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
        DeviceFactory.getDevice().vibrate((int) duration);
    }
}
