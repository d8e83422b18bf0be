package com.zendania.posfactory.mocksdk

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplay
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPinPad
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface

class MockSdkManagerImpl : IPosSdkManager {
    /**
     * Log tag, used only by bindToSdk.
     */
    private val TAG = "MockSdkImpl"
    override fun bindToSdk(
        context: Context,
        sdkBindStatus: IPosSdkManager.SdkBindStatus
    ) {
        // Logs and then calls onSuccess synchronously on the caller's thread, so the callback has
        // already run by the time bindToSdk returns.
        Log.i(TAG, "init onConnection: Success")
        sdkBindStatus.onSuccess()
    }

    /**
     * Returns true even if bindToSdk was never called.
     */
    override fun isSdkBind(): Boolean {
        return true
    }

    override fun getCardInterface(): ICardInterface {
        return MockCardInterface()
    }

    /**
     * Every getter here builds a fresh object that keeps no state between calls. LED
     * calls are accepted and ignored.
     */
    override fun getLedManager(): ILedManager {
        return object : ILedManager {
            override fun setLedOn(ledColor: ILedManager.LedColor) {

            }

            override fun setLedOff(ledColor: ILedManager.LedColor) {

            }

            override fun setAllLedsOn() {

            }

            override fun setAllLedsOff() {

            }

        }
    }

    override fun getPinPadManager(): IPinPad {
        return object : IPinPad {
            /**
             * Returns true without storing the key or checking chkval, which may be null.
             */
            override fun injectTMK(tmk: ByteArray, chkval: ByteArray?): Boolean {
                return true
            }

            /**
             * Behaves like injectTMK: the key is not kept and success is always reported.
             */
            override fun injectTPK(tpk: ByteArray, chkval: ByteArray?): Boolean {
                return true
            }

        }
    }

    override fun getCustomerDisplayManager(): ICustomerDisplay {
        return object : ICustomerDisplay {
            override fun init(context: Context) {

            }

            override fun release(context: Context) {

            }

            /**
             * Reports the display as unsupported, in line with the false returned by every show,
             * wake, sleep and clear method below.
             */
            override fun isSupported(): Boolean {
                return false
            }

            override fun showText(text: String): Boolean {
                return false
            }

            override fun showImage(
                imageBytes: ByteArray,
                align: ICustomerDisplay.Align
            ): Boolean {
                return false
            }

            override fun showTransaction(
                title: String,
                amount: String,
                currencyLabel: String,
                currencyIcon: Bitmap?
            ): Boolean {
                return false
            }

            override fun showProcessing(
                label: String,
                amount: String,
                currencyLabel: String,
                currencyIcon: Bitmap?,
                countdown: String
            ): Boolean {
                return false
            }

            override fun showResult(success: Boolean): Boolean {
                return false
            }

            override fun wake(): Boolean {
                return false
            }

            override fun sleep(): Boolean {
                return false
            }

            override fun clear(): Boolean {
                return false
            }

            /**
             * No screen size is ever available, so callers must handle null here.
             */
            override fun getScreenSize(): IntArray? {
                return null
            }

        }
    }

    override fun getPrinterManager(): IPrinterManager {
        // Returns a new instance on each call, as getCardInterface does.
        return MockPrinterManager()
    }

    override fun getSystemManager(): ISystemManager {
        return object : ISystemManager {
            /**
             * Returns an empty string for every Info value.
             */
            override fun getSystemInfo(info: ISystemManager.Info): String = ""
            override fun reboot() {

            }

            /**
             * Reports success without changing any clock.
             */
            override fun updateSystemTime(time: String): Boolean = true
            override fun setNavBarVisibility(show: Boolean) {

            }

            /**
             * The slot argument is ignored here and in getIMSIExt.
             */
            override fun getIMEIExt(slot: Int): String {
                return ""
            }

            override fun getIMSIExt(slot: Int): String {
                return ""
            }

            override fun appPermissionEnabled(packageName: String, enabled: Boolean) {

            }

            override fun locationEnable(enabled: Boolean) {

            }

        }
    }

}
