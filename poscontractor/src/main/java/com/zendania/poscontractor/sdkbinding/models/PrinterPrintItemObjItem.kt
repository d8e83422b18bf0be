package com.zendania.poscontractor.sdkbinding.models

/**
 * One line of text for the printer's queue; a null align leaves it to the printer.
 */
data class PrinterPrintItemObjItem(
    val text: String,
    val fontSize: Int = 24,
    val isBold: Boolean = false,
    val align: PrinterConstant.PrinterTextAlign? = null,
    val isUnderline: Boolean = false,
    val isWordWrap: Boolean = true,
    val lineHeight: Int = 0,
    val letterSpacing: Int = 0,
    val marginLeft: Int = 0
)
