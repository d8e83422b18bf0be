/*
 * Adapts the printer from TopUsdkManage to IPrinterManager. It reports a combined printer and
 * paper state, and prints bitmaps by composing them in PrintTemplate and queuing the rendered
 * image. Styled text goes through the addRuiText/printRuiQueue queue, falling back to
 * printEnhancedText when queuing returns false. The AidlPrinter is read once at construction, and
 * the same listener, mListen, is passed to every print job. RemoteException in the print methods
 * is caught and printed rather than thrown.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.RemoteException
import android.util.Log

import com.zendania.poscontractor.sdkbinding.interfaces.IPrinterManager
import com.zendania.poscontractor.sdkbinding.models.PrinterConstant
import com.zendania.poscontractor.sdkbinding.models.PrinterEnhancedTextItem
import com.zendania.poscontractor.sdkbinding.models.PrinterPrintItemObjItem
import com.topwise.cloudpos.aidl.printer.AidlPrinter
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener
import com.topwise.cloudpos.aidl.printer.ImageUnit
import com.topwise.cloudpos.aidl.printer.PrintItemEnhancedObj
import com.topwise.cloudpos.aidl.printer.PrintItemObj
import com.topwise.cloudpos.aidl.printer.PrintTemplate
import com.topwise.cloudpos.aidl.printer.TextUnit
import com.topwise.manager.TopUsdkManage

class PrinterManagerImpl(private val topUsdkManage: TopUsdkManage) : IPrinterManager {

    /**
     * Read once here, so every method of this instance uses the same printer object.
     */
    private val printerDev: AidlPrinter = topUsdkManage.printer
    /**
     * Shared by printBitmaps and printEnhancedText as the completion listener for their jobs.
     */
    private val mListen: AidlPrinterListener = object : AidlPrinterListener.Stub() {
        override fun onPrintFinish() {
            Log.d(
                "TPW-PrinterBinderTest",
                "getResources().getString(R.string.print_end_time) + endTime"
            )
        }

        override fun onError(error: Int) {
        }
    }

    override fun getState(): Int {
        // Both states are read on every call. Printer state wins unless it maps to 3, and then
        // paper state is returned. Example: printer 0 with paper 5 gives 0, while printer 42
        // (mapped to 3) with paper 5 gives 5.
        val printerState = mapPrinterState(printerDev.printerState)
        val paperState = mapPrinterState(printerDev.posPrintPaperState)
        val result = if (printerState != 3) {
            printerState
        } else {
            paperState
        }
        Log.d("PrinterManagerImpl", "getState: printerState=$printerState, paperState=$paperState, resolved=$result")
        return result
    }

    override fun setGrayLevel(gray: Int) {
        // The value goes to the device unchanged, with no range check.
        printerDev.setPrinterGray(gray)
        Log.d("PrinterManagerImpl", "setGrayLevel: gray=$gray")
    }

    // Known raw states pass through; anything else is reported as 3.
    private fun mapPrinterState(rawState: Int): Int {
        // Example: 7 and 255 come back unchanged, while 12 and -1 come back as 3.
        when (rawState) {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
            255 -> return rawState
            else -> {
                return 3
            }
        }
    }

    override fun printBitmap(context: Context, bitmap: Bitmap) {
        // Routing through printBitmaps gives a single bitmap the same top trimming and trailing
        // feed.
        printBitmaps(context, listOf(bitmap))
    }

    override fun printBitmaps(context: Context, bitmaps: List<Bitmap>) {
        try {
            val template = PrintTemplate.getInstance()
            template.init(context)
            // Clearing first stops units from an earlier call being printed again with this job.
            template.clear()

            // With an empty list no image units are added, so only the trailing text below is
            // printed.
            val bitmapsCount = bitmaps.size
            for (i in 0 until bitmapsCount) {
                // Trim white/transparent top margin to eliminate empty space
                val trimmed = trimTransparentOrWhiteTop(bitmaps[i])
                // The unit takes the trimmed size. Example: a 384x500 bitmap with 40 blank top
                // rows is added as 384x460.
                val imageUnit =
                    ImageUnit(trimmed, trimmed.width, trimmed.height)
                template.add(imageUnit)
            }

            // Two newlines after the images add blank feed at the end of the printout.
            template.add(TextUnit("\n\n"))
            if (Build.DISPLAY.contains("Z3909"))
                template.add(TextUnit(""))
            // The whole template becomes one bitmap, which is queued and then printed by
            // printRuiQueue with mListen.
            printerDev.addRuiImage(template.printBitmap, 0)
            printerDev.printRuiQueue(mListen)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun printEnhancedText(enhancedItems: List<PrinterEnhancedTextItem>) {
        try {
            // Both mappings are built up front from the same items, but only one list is used.
            // sdkItems also carries scaleX and scaleY, which the PrintItemObj list does not.
            val ruiItems = enhancedItems.map {
                Log.d("PrinterManagerImpl", "text: ${it.text} fontSize: ${it.fontSize} lineHeight: ${it.lineHeight} letterSpacing: ${it.letterSpacing} marginLeft: ${it.marginLeft}")
                PrintItemObj(
                    it.text,
                    it.fontSize,
                    it.isBold,
                    toTopwiseAlign(it.align),
                    it.isUnderline,
                    it.isWordWrap,
                    it.lineHeight,
                    it.letterSpacing,
                    it.marginLeft
                )
            }

            val sdkItems = enhancedItems.map {
                Log.d("PrinterManagerImpl", "scalex: ${it.scaleX} scaleY: ${it.scaleY} marginLeft: ${it.marginLeft} lineHeight: ${it.lineHeight} letterSpacing: ${it.letterSpacing}")
                PrintItemEnhancedObj(
                    it.text,
                    it.fontSize,
                    it.isBold,
                    toTopwiseAlign(it.align),
                    it.isUnderline,
                    it.isWordWrap,
                    it.lineHeight,
                    it.letterSpacing,
                    it.marginLeft,
                    it.scaleX,
                    it.scaleY
                )
            }

            // Resetting first means this job starts from an empty queue.
            printerDev.resetQueue()

            val result = printerDev.addRuiText(ArrayList(ruiItems))

            // When addRuiText returns false, the same items go through printEnhancedText instead,
            // which also applies the scale values.
            if (result) {
                printerDev.printRuiQueue(mListen)
                Log.d("PrinterManagerImpl", "printRuiQueue")
            } else {
                printerDev.printEnhancedText(ArrayList(sdkItems), mListen)
                Log.d("PrinterManagerImpl", "printEnhancedText")
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun addText(offset: Int, fontType: Int, fontScale: Int, content: String) {
        try {
            // Offset, font type, font scale and content are passed to the device unchanged.
            printerDev.addText(offset, fontType, fontScale, content)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun addRuiText(items: List<PrinterPrintItemObjItem>) {
        try {
            // A null align stays null instead of being mapped. The items are only queued here, and
            // printing needs a later printRuiQueue call.
            val mapped = items.map {
                PrintItemObj(
                    it.text, it.fontSize, it.isBold,
                    it.align?.let { a -> toTopwiseAlign(a) },
                    it.isUnderline, it.isWordWrap, it.lineHeight, it.letterSpacing, it.marginLeft
                )
            }
            printerDev.addRuiText(ArrayList(mapped))
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    // Maps the SDK-agnostic PrinterTextAlign enum to the SDK's PrintItemObj.ALIGN
    private fun toTopwiseAlign(align: PrinterConstant.PrinterTextAlign): PrintItemObj.ALIGN {
        // The when has no else branch, so a new PrinterTextAlign constant fails to compile until
        // it gets a mapping here.
        return when (align) {
            PrinterConstant.PrinterTextAlign.LEFT   -> PrintItemObj.ALIGN.LEFT
            PrinterConstant.PrinterTextAlign.CENTER -> PrintItemObj.ALIGN.CENTER
            PrinterConstant.PrinterTextAlign.RIGHT  -> PrintItemObj.ALIGN.RIGHT
        }
    }

    /**
     * Removes empty white (or near-white) or transparent space at the top of the bitmap
     * so it can be printed without a large blank gap above the content.
     *
     * @param bitmap Source bitmap
     * @param whiteThreshold Pixels with R, G, and B all greater than or equal to this value
     *        are considered white (0-255). Default 250 treats near-white (e.g. #FAFAFA) as blank.
     * @return New bitmap with top empty rows cropped, or same bitmap if no trim needed.
     */
    fun trimTransparentOrWhiteTop(bitmap: Bitmap, whiteThreshold: Int = 250): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        // Rows are scanned top-down, stopping at the first row that has a pixel which is neither
        // fully transparent nor white. That row becomes the crop start.
        var topContentY = 0
        for (y in 0 until height) {
            var hasContentInRow = false
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                // Only alpha exactly 0 counts as transparent. A white pixel at any alpha is also
                // skipped, because isWhite ignores alpha.
                if (alpha == 0) continue
                if (isWhite(whiteThreshold, pixel)) continue
                hasContentInRow = true
                break
            }
            if (hasContentInRow) {
                topContentY = y
                break
            }
        }
        // A value of 0 means content starts in the first row, the image has no content, or it has
        // zero size. All three cases return the original bitmap, so a fully blank image prints
        // untrimmed.
        if (topContentY == 0) return bitmap

        // Example: content first found at row 40 of a 500-row bitmap gives a full-width 460-row
        // bitmap that starts at row 40.
        return Bitmap.createBitmap(bitmap, 0, topContentY, width, height - topContentY)
    }

    private fun isWhite(whiteThreshold: Int, pixel: Int): Boolean {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // With threshold 250, 0xFAFAFA counts as white, but 0xF9FFFF does not because its red
        // value of 249 is below 250.
        return r >= whiteThreshold && g >= whiteThreshold && b >= whiteThreshold
    }
}
