// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.system;

import java.util.HashMap;
import java.util.Map;

/**
 * The terminal's system service: its identity, and what it was last told to do.
 */
public class AidlSystem {
    private final String[] imei = {"860000000000011", "860000000000029"};
    private final String[] imsi = {"460000000000011", "460000000000029"};
    private final Map<String, Boolean> appPermissions = new HashMap<>();
    private String sysTime;
    private boolean navBarShown = true;
    private boolean locationEnabled;
    private boolean rebootAsked;

    /**
     * A fixed serial here; a real terminal reports its own.
     */
    public String getSerialNo() {
        return "TW00000001";
    }

    public String getCurSdkVersion() {
        return "1.0.0";
    }

    public String getSecurityDriverVersion() {
        return "SP-1.0";
    }

    public String getManufacture() {
        return "Topwise";
    }

    public String getModel() {
        return "T1";
    }

    public String getKsn() {
        return "FFFF0000000000000000";
    }

    public String getIMEIExt(int slot) {
        return imei[slot];
    }

    public String getIMSIExt(int slot) {
        return imsi[slot];
    }

    /**
     * Takes the time as "yyyy-MM-dd HH:mm:ss".
     */
    public boolean updateSysTime(String time) {
        // Stored as given, unparsed; a real terminal sets its clock.
        sysTime = time;
        return true;
    }

    public String getSysTime() {
        return sysTime;
    }

    public void isShowNvBar(boolean show) {
        navBarShown = show;
    }

    public boolean isNavBarShown() {
        return navBarShown;
    }

    public void appPermissionEnabled(String packageName, boolean enabled) {
        appPermissions.put(packageName, enabled);
    }

    public Boolean isAppPermissionEnabled(String packageName) {
        return appPermissions.get(packageName);
    }

    public void locationEnable(boolean enabled) {
        locationEnabled = enabled;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Only recorded here; a real terminal restarts.
     */
    public void reboot() {
        rebootAsked = true;
    }

    public boolean isRebootAsked() {
        return rebootAsked;
    }
}
