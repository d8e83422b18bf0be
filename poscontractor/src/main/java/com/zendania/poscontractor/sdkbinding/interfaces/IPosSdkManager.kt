package com.zendania.poscontractor.sdkbinding.interfaces

import android.content.Context
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface

/**
 * One terminal's SDK behind the contract: bind it first, then take its devices.
 */
interface IPosSdkManager {
    fun bindToSdk(context: Context, sdkBindStatus: SdkBindStatus)
    fun isSdkBind(): Boolean
    fun getCardInterface(): ICardInterface
    fun getLedManager(): ILedManager
    fun getPinPadManager(): IPinPad
    fun getCustomerDisplayManager(): ICustomerDisplay
    fun getPrinterManager(): IPrinterManager
    fun getSystemManager(): ISystemManager

    /**
     * Tells whether the connection to the terminal's service came up.
     */
    interface SdkBindStatus {
        fun onSuccess()
        fun onFail()
    }
}
