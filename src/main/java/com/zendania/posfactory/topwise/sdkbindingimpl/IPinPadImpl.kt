/*
 * Loads keys into the pinpad obtained from TopUsdkManage. injectTMK loads a main key under
 * TMK_INDEX, and injectTPK loads a KEYTYPE_PEK work key, passing both TMK_INDEX and TPK_INDEX.
 * Each call fetches the pinpad again and returns the device's boolean result.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl

import android.os.RemoteException

import com.zendania.poscontractor.sdkbinding.interfaces.IPinPad
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad
import com.topwise.manager.TopUsdkManage

private const val TPK_INDEX = 0
private const val TMK_INDEX = 1
private const val KEYTYPE_PEK = 4

class IPinPadImpl(val topUsdkManage: TopUsdkManage) : IPinPad {

    override fun injectTMK(tmk: ByteArray, chkval: ByteArray?): Boolean {
        val pinpadManager: AidlPinpad = topUsdkManage.getPinpad(TPK_INDEX)
        // Only RemoteException is caught and turned into false; any other exception from the
        // pinpad reaches the caller.
        return try {
            pinpadManager.loadMainkey(
                TMK_INDEX, tmk, chkval
            )
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        }
    }

    override fun injectTPK(tpk: ByteArray, chkval: ByteArray?): Boolean {
        val pinpadManager: AidlPinpad = topUsdkManage.getPinpad(TPK_INDEX)
        return try {
            // The argument order (key type, TMK_INDEX, TPK_INDEX, key, check value) follows
            // loadWorkKey's parameters; swapping the two indexes changes which slots are used.
            pinpadManager.loadWorkKey(
                KEYTYPE_PEK, TMK_INDEX, TPK_INDEX, tpk, chkval
            )
        } catch (e: RemoteException) {
            e.printStackTrace()
            false
        }
    }
}
