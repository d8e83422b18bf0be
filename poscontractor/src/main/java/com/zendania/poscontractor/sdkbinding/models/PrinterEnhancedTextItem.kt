package com.zendania.poscontractor.sdkbinding.models

/**
 * One line of text printed at once, with its horizontal and vertical scale.
 */
data class PrinterEnhancedTextItem(
    val text: String,
    val fontSize: Int = 24,
    val isBold: Boolean = false,
    val align: PrinterConstant.PrinterTextAlign = PrinterConstant.PrinterTextAlign.LEFT,
    val isUnderline: Boolean = false,
    val isWordWrap: Boolean = true,
    val lineHeight: Int = 0,
    val letterSpacing: Int = 0,
    val marginLeft: Int = 0,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f
)
