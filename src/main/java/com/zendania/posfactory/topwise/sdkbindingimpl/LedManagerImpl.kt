/*
 * Drives the LEDs through TopUsdkManage.led. Each LedColor is sent as its ordinal plus 1, and 0
 * addresses all LEDs at once.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl

import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager
import com.topwise.manager.TopUsdkManage

class LedManagerImpl(val topUsdkManage: TopUsdkManage) : ILedManager {
    override fun setLedOn(ledColor: ILedManager.LedColor) {
        // Example: a color with ordinal 2 is sent as 3, so reordering the LedColor constants
        // changes which LED responds.
        topUsdkManage.led.setLed(ledColor.ordinal + 1, true)
    }

    override fun setLedOff(ledColor: ILedManager.LedColor) {
        topUsdkManage.led.setLed(ledColor.ordinal + 1, false)
    }

    override fun setAllLedsOn() {
        topUsdkManage.led.setLed(0, true)
    }

    override fun setAllLedsOff() {
        topUsdkManage.led.setLed(0, false)
    }
}
