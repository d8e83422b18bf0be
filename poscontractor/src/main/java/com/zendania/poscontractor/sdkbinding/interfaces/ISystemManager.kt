/*
 * Reads device facts as text by Info key and carries out device commands: reboot, clock setting,
 * and the navigation-bar, app-permission and location switches.
 */
package com.zendania.poscontractor.sdkbinding.interfaces

interface ISystemManager {
    fun getSystemInfo(info: Info): String
    fun reboot()

    /**
     * Takes the time as yyyyMMddHHmmssSSS.
     */
    fun updateSystemTime(time: String): Boolean
    fun setNavBarVisibility(show: Boolean)
    /**
     * Slots count from 0, with SIM1 as slot 0 in the Topwise binding.
     */
    fun getIMEIExt(slot: Int): String
    fun getIMSIExt(slot: Int): String
    fun appPermissionEnabled(packageName: String, enabled: Boolean)
    fun locationEnable(enabled: Boolean)

    enum class Info {
        SERIAL_NUMBER,
        SDK_VERSION,
        FIRMWARE_VERSION,
        SIM1_IMSI,
        SIM1_IMEI,
        SIM2_IMSI,
        SIM2_IMEI,
        LOCATION_LONG,
        LOCATION_LAT,
        MANUFACTURERE,
        MODEL,
        KSN
    }
}
