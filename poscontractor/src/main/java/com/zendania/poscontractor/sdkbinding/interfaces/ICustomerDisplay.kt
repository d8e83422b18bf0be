/*
 * Contract for the screen that faces the customer: init opens it before any other call, and
 * release closes it, after which isSupported reads false in the Topwise binding.
 */
package com.zendania.poscontractor.sdkbinding.interfaces

import android.content.Context
import android.graphics.Bitmap

/**
 * The customer-facing screen. Every show call returns whether the screen took it.
 */
interface ICustomerDisplay {
    fun init(context: Context)
    fun release(context: Context)
    fun isSupported(): Boolean
    fun showText(text: String): Boolean
    fun showImage(imageBytes: ByteArray, align: Align): Boolean
    fun showTransaction(title: String, amount: String, currencyLabel: String, currencyIcon: Bitmap?): Boolean
    fun showProcessing(label: String, amount: String, currencyLabel: String, currencyIcon: Bitmap?, countdown: String): Boolean
    fun showResult(success: Boolean): Boolean
    fun wake(): Boolean
    fun sleep(): Boolean
    fun clear(): Boolean
    /**
     * Width, then height, in pixels; null when the terminal has no such screen.
     */
    fun getScreenSize(): IntArray?

    enum class Align {
        LEFT,
        CENTER,
        RIGHT
    }
}
