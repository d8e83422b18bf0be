// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.service;

import android.content.Context;

import com.topwise.cloudpos.aidl.smallscreen.AidlSmallScreen;

/**
 * The device service; its small screen is there from init to exit, on a model that has one.
 */
public class DeviceServiceManager {
    private static final DeviceServiceManager INSTANCE = new DeviceServiceManager();

    /**
     * Cleared by a test's own call for a model without a small screen.
     */
    public static boolean hasSmallScreen = true;

    private AidlSmallScreen smallScreen;

    public static DeviceServiceManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        smallScreen = new AidlSmallScreen();
    }

    public void exit(Context context) {
        smallScreen = null;
    }

    public AidlSmallScreen getSmallScreenManager() {
        return hasSmallScreen ? smallScreen : null;
    }
}
