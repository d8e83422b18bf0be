/*
 * Adapts the device SDK's system service to the ISystemManager contract. Identifiers, versions,
 * reboot, clock, navigation bar, app permission and location switches are all forwarded to
 * usdkManage.system. Longitude and latitude instead come from Android's LocationManager, reached
 * through the optional context. Most forwarding methods catch RemoteException and fall back to an
 * empty string, false, or a printed stack trace. getSystemInfo and reboot catch nothing.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.RemoteException
import androidx.core.content.ContextCompat
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import com.topwise.manager.TopUsdkManage
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class SystemManagerImpl(
    val usdkManage: TopUsdkManage,
    private val context: Context? = null,
) :
    ISystemManager {
    /**
     * The when covers every Info entry, so adding an entry won't compile until it gets a branch
     * here. Slot 0 maps to SIM1 and slot 1 to SIM2.
     */
    override fun getSystemInfo(info: ISystemManager.Info): String {

        val system = usdkManage.system
        return when (info) {
            ISystemManager.Info.SERIAL_NUMBER -> system.serialNo
            ISystemManager.Info.SDK_VERSION -> system.curSdkVersion
            ISystemManager.Info.FIRMWARE_VERSION -> system.securityDriverVersion
            ISystemManager.Info.SIM1_IMSI -> system.getIMSIExt(0)
            ISystemManager.Info.SIM1_IMEI -> system.getIMEIExt(0)
            ISystemManager.Info.SIM2_IMSI -> system.getIMSIExt(1)
            ISystemManager.Info.SIM2_IMEI -> system.getIMEIExt(1)
            // Each coordinate runs its own lookup. The result is an empty string when there is no
            // context, no permission or no fix.
            ISystemManager.Info.LOCATION_LONG -> lastKnownLocation()?.longitude?.toString().orEmpty()
            ISystemManager.Info.LOCATION_LAT -> lastKnownLocation()?.latitude?.toString().orEmpty()
            ISystemManager.Info.MANUFACTURERE -> system.manufacture
            ISystemManager.Info.MODEL -> system.model
            ISystemManager.Info.KSN -> system.ksn
        }
    }

    override fun reboot() {
        usdkManage.system.reboot()
    }

    override fun updateSystemTime(time: String): Boolean {
        try {
            // Input must start with 17 digits: year, month, day, hour, minute, second,
            // milliseconds. Reformatting to the SDK's pattern drops the milliseconds. A default
            // SimpleDateFormat is lenient, so out-of-range fields roll over rather than fail.
            val inputFmt = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US)
            val outputFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val datetime = inputFmt.parse(time) ?: return false
            val adjustedCalendar = outputFmt.format(datetime)
            // Yields false when the SDK call reports false or the system object is null.
            return usdkManage.system?.updateSysTime(adjustedCalendar) ?: false

        }catch (e:RemoteException){
            return false
        }catch (e:ParseException){
            return false
        }catch (e:Exception){
            return false
        }

    }

    override fun setNavBarVisibility(show: Boolean) {
        try {
            // When the system object is null, the call is skipped silently.
            usdkManage.system?.apply {
                isShowNvBar(show)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun getIMEIExt(slot: Int): String {
        return try {
            usdkManage.system?.getIMEIExt(slot).orEmpty()
        } catch (e: RemoteException) {
            ""
        }
    }

    override fun getIMSIExt(slot: Int): String {
        return try {
            usdkManage.system?.getIMSIExt(slot).orEmpty()
        } catch (e: RemoteException) {
            ""
        }
    }

    override fun appPermissionEnabled(packageName: String, enabled: Boolean) {
        try {
            usdkManage.system?.apply {
                appPermissionEnabled(packageName,enabled)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun locationEnable(enabled: Boolean) {
        try {
            usdkManage.system?.apply {
                locationEnable(enabled)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    // Most recent last-known fix among the available GPS and network providers.
    private fun lastKnownLocation(): Location? {
        val ctx = context ?: return null
        if (!hasLocationPermission(ctx)) return null

        // Returns null when the service is unavailable, so callers get an empty coordinate.
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Only providers the device actually lists are queried.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.allProviders.contains(it) }

        // Picks the newest fix by timestamp. With no providers or no cached fixes, maxByOrNull
        // returns null.
        return providers
            .mapNotNull { provider ->
                try {
                    locationManager.getLastKnownLocation(provider)
                } catch (e: SecurityException) {
                    null
                }
            }
            .maxByOrNull { it.time }
    }

    private fun hasLocationPermission(context: Context): Boolean {
        // Either fine or coarse location permission is enough.
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }
}
