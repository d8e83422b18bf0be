/*
 * Normalizes a nullable string to uppercase hex: numbers under 100 are padded to two digits,
 * even-length hex is uppercased, and anything else becomes the hex of its ASCII bytes.
 */
package com.zendania.posfactory.utils

fun String?.toHexStringWithZeroPadding(): String? {
    if (this.isNullOrBlank()) return null

    val cleanValue = this.trim()

    // Example: "7" becomes "07" and stays hex, while "123" has odd length and encodes to "313233".
    val paddedValue = if (cleanValue.toIntOrNull() != null) {
        cleanValue.toInt().let { num ->
            if (num < 100) num.toString().padStart(2, '0') else cleanValue
        }
    } else {
        cleanValue
    }

    return when {
        // "A0" style format — uppercase it
        paddedValue.isValidHexString() -> paddedValue.uppercase()

        // "POS" style format — convert raw ASCII bytes to uppercase hex string
        else -> paddedValue.toAsciiHex()
    }
}

fun String.isValidHexString(): Boolean {
    if (this.isBlank()) return false
    // Odd lengths are rejected because each byte needs two hex digits.
    if (this.length % 2 != 0) return false
    return this.all { it in '0'..'9' || it in 'A'..'F' || it in 'a'..'f' }
}

fun String.toAsciiHex(): String {
    return this.toByteArray(Charsets.US_ASCII)
        .joinToString("") { byte ->
            "%02X".format(byte.toInt() and 0xFF)
        }
}
