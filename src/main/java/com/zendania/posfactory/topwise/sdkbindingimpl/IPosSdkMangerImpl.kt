/*
 * Adapts TopUsdkManage to IPosSdkManager. bindToSdk, or an isSdkBind call that finds an instance,
 * stores the TopUsdkManage in usdkManage. The LED, pinpad, printer and system getters then wrap
 * that field in new objects on every call. Calling those getters before either method has set it
 * throws UninitializedPropertyAccessException.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl

import android.content.Context
import android.util.Log

import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplay
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPinPad
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.posfactory.topwise.sdkbindingimpl.card.CardInterfaceImpl
import com.topwise.manager.TopUsdkManage

class IPosSdkMangerImpl : IPosSdkManager {
    private val TAG = "IPosSdkMangerImpl"
    lateinit var usdkManage: TopUsdkManage
    /**
     * Set only by bindToSdk, so SystemManagerImpl receives null when usdkManage was set through
     * isSdkBind alone.
     */
    private var appContext: Context? = null

    override fun bindToSdk(context: Context, sdkBindStatus: IPosSdkManager.SdkBindStatus) {
        // Keeping the application context means the caller's Activity or Service is not retained
        // by this object.
        appContext = context.applicationContext
        usdkManage = TopUsdkManage.getInstance()
        // usdkManage is assigned before init runs, so the getters work even before the connection
        // result arrives. The outcome is reported through OnConnection, which maps true or false
        // to onSuccess or onFail.
        usdkManage.init(context, object : TopUsdkManage.InitListener {
            override fun OnConnection(ret: Boolean) {
                Log.i(TAG, "init onConnection: $ret")
                if (ret) sdkBindStatus.onSuccess()
                else sdkBindStatus.onFail()
            }
        })
    }

    override fun isSdkBind(): Boolean {
        return try {
            // A non-null instance replaces usdkManage, so this check also prepares the field that
            // the getters use.
            val manage = TopUsdkManage.getInstance() ?: return false
            this.usdkManage = manage
            // A non-null version counts as bound; any exception during the check gives false.
            usdkManage.version != null
        } catch (e: Exception) {
            false
        }
    }

    override fun getCardInterface(): ICardInterface {
        // Unlike most getters here, this one and getCustomerDisplayManager do not receive
        // usdkManage.
        return CardInterfaceImpl()
    }

    override fun getLedManager(): ILedManager {
        return LedManagerImpl(usdkManage)
    }

    override fun getPinPadManager(): IPinPad {
        return IPinPadImpl(usdkManage)
    }

    override fun getCustomerDisplayManager(): ICustomerDisplay {
        return CustomerDisplayImpl()
    }

    override fun getPrinterManager(): IPrinterManager {
        return PrinterManagerImpl(usdkManage)
    }

    override fun getSystemManager(): ISystemManager {
        return SystemManagerImpl(usdkManage, appContext)
    }
}
