/*
 * Implements the printer interface with methods that do nothing, so callers can run print flows
 * without a device. Each text, bitmap and gray-level call returns at once, and nothing is kept
 * between calls.
 */
package com.zendania.posfactory.mocksdk

import android.content.Context
import android.graphics.Bitmap

import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import com.zendania.poscontractor.sdkbinding.models.PrinterEnhancedTextItem
import com.zendania.poscontractor.sdkbinding.models.PrinterPrintItemObjItem

class MockPrinterManager : IPrinterManager {

    override fun addText(offset: Int, fontType: Int, fontScale: Int, content: String) {
    }

    override fun addRuiText(items: MutableList<PrinterPrintItemObjItem>) {
    }

    /**
     * Always reports 0, since no state is tracked; printing never changes it.
     */
    override fun getState(): Int {
        return 0
    }

    override fun printBitmap(context: Context, bitmap: Bitmap) {
    }

    override fun printBitmaps(context: Context, bitmaps: List<Bitmap>) {
    }

    override fun setGrayLevel(gray: Int) {
    }

    override fun printEnhancedText(enhancedItems: List<PrinterEnhancedTextItem>) {
    }
}
