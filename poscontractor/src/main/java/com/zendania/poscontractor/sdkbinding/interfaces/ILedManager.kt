/*
 * Switches the terminal's four coloured LEDs one at a time or all together.
 */
package com.zendania.poscontractor.sdkbinding.interfaces

interface ILedManager {
    fun setLedOn(ledColor: LedColor)
    fun setLedOff(ledColor: LedColor)
    fun setAllLedsOn()
    fun setAllLedsOff()

    enum class LedColor {
        RED,
        GREEN,
        YELLOW,
        BLUE
    }
}
