// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.led;

/**
 * The LEDs, 1 to 4; index 0 switches them all.
 */
public class AidlLed {
    private final boolean[] on = new boolean[5];

    public synchronized void setLed(int index, boolean on) {
        if (index == 0) {
            java.util.Arrays.fill(this.on, on);
        } else {
            this.on[index] = on;
        }
    }

    public synchronized boolean isOn(int index) {
        return on[index];
    }
}
