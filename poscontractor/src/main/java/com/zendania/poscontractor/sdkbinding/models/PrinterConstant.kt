/*
 * Holds the alignments that the printer's line models share.
 */
package com.zendania.poscontractor.sdkbinding.models

object PrinterConstant {
    enum class PrinterTextAlign {
        LEFT,
        CENTER,
        RIGHT
    }
}
