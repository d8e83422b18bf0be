/*
 * Drives each device manager of the bound Topwise SDK manager, then checks what reached the
 * objects that TopUsdkManage and DeviceServiceManager hand out. These are the printed and queued
 * items, the printer states, the small screen's frame and text, the LEDs, the key checks, the
 * system facts and flags, the location and the clock. The small-screen flag is static, so a test
 * that clears it must put it back.
 */
package com.zendania.posfactory

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import com.topwise.cloudpos.aidl.printer.PrintItemObj
import com.topwise.cloudpos.service.DeviceServiceManager
import com.topwise.manager.TopUsdkManage
import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplay
import com.zendania.poscontractor.sdkbinding.interfaces.ILedManager.LedColor
import com.zendania.poscontractor.sdkbinding.interfaces.ISystemManager.Info
import com.zendania.poscontractor.sdkbinding.models.PrinterConstant.PrinterTextAlign
import com.zendania.poscontractor.sdkbinding.models.PrinterEnhancedTextItem
import com.zendania.poscontractor.sdkbinding.models.PrinterPrintItemObjItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a freshly bound manager.
     */
    private val manager = boundTopwise()
    private val usdk = TopUsdkManage.getInstance()

    @Test
    fun printerPrintsEnhancedTextLines() {
        val lines = listOf(PrinterTextAlign.LEFT, PrinterTextAlign.CENTER, PrinterTextAlign.RIGHT)
            .map { PrinterEnhancedTextItem("line $it", align = it) }
        manager.getPrinterManager().printEnhancedText(lines)
        val printed = usdk.printer.printed.map { it as PrintItemObj }
        assertEquals(listOf("line LEFT", "line CENTER", "line RIGHT"), printed.map { it.text })
        assertEquals(listOf(PrintItemObj.ALIGN.LEFT, PrintItemObj.ALIGN.CENTER, PrintItemObj.ALIGN.RIGHT), printed.map { it.align })
    }

    @Test
    fun printerPrintsBitmapTrimmedOfItsWhiteTop() {
        val bitmap = Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // A one-pixel black line from row 40 to the bottom, so the top 40 rows are blank.
        for (y in 40 until 300) bitmap.setPixel(10, y, Color.BLACK)
        manager.getPrinterManager().printBitmap(context, bitmap)
        val page = usdk.printer.printed.single() as Bitmap
        // Row 0 being black shows that the 40 blank rows were cut off.
        assertEquals(Color.BLACK, page.getPixel(10, 0))
        // The line's last row, 299, moves up to 259, so row 260 must be blank.
        assertEquals(Color.WHITE, page.getPixel(10, 260))
    }

    @Test
    fun printerQueuesTextAndSetsGray() {
        val printer = manager.getPrinterManager()
        printer.addText(0, 1, 1, "TOTAL 25.65")
        printer.addRuiText(listOf(PrinterPrintItemObjItem("THANK YOU")))
        printer.setGrayLevel(3)
        val queue = usdk.printer.queue
        // addText queues its content as a plain string, while addRuiText queues a PrintItemObj.
        assertEquals("TOTAL 25.65", queue[0])
        assertEquals("THANK YOU", (queue[1] as PrintItemObj).text)
        assertNull((queue[1] as PrintItemObj).align)
        assertEquals(3, usdk.printer.printerGray)
    }

    @Test
    fun printerStateRules() {
        val printer = manager.getPrinterManager()
        // Sets the raw printer state and the paper state on the SDK printer, then reads the
        // manager's combined state.
        fun state(raw: Int, paper: Int): Int {
            usdk.printer.printerState = raw
            usdk.printer.posPrintPaperState = paper
            return printer.getState()
        }
        // Known raw states such as 2 and 255 are returned as they are, whatever the paper state.
        assertEquals(2, state(2, 8))
        assertEquals(255, state(255, 8))
        // Unknown raw states read as 3, and then the paper state counts.
        assertEquals(8, state(42, 8))
        // With a raw 3, an unknown paper state such as 42 leaves the result at 3.
        assertEquals(3, state(3, 42))
    }

    @Test
    fun customerDisplayShowsEachScreen() {
        val display = manager.getCustomerDisplayManager()
        display.init(context)
        assertTrue(display.isSupported())
        val screen = DeviceServiceManager.getInstance().smallScreenManager
        assertArrayEquals(intArrayOf(320, 240), display.getScreenSize())

        assertTrue(display.showTransaction("Purchase", "25.65", "EUR", null))
        // hasInk proves that something other than white was drawn, not what was drawn.
        assertTrue(hasInk(screen.shownBitmap))
        assertTrue(display.showProcessing("Processing", "25.65", "EUR", null, "15"))
        assertTrue(hasInk(screen.shownBitmap))
        assertTrue(display.showResult(true))
        // (160, 60) is the horizontal middle of the 320-pixel width, a quarter of the way down;
        // success fills it with 0xFF2E7D32 and failure with 0xFFC62828.
        assertEquals(0xFF2E7D32.toInt(), screen.shownBitmap.getPixel(160, 60))
        assertTrue(display.showResult(false))
        assertEquals(0xFFC62828.toInt(), screen.shownBitmap.getPixel(160, 60))

        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertTrue(display.showImage(png, ICustomerDisplay.Align.LEFT))
        // The 10 by 10 image aligned LEFT still covers the centre pixel (160, 120).
        assertEquals(Color.BLUE, screen.shownBitmap.getPixel(160, 120))
        // Bytes that do not decode as an image are refused with false.
        assertFalse(display.showImage(byteArrayOf(1, 2, 3), ICustomerDisplay.Align.LEFT))

        assertTrue(display.showText("Thank you"))
        assertEquals("Thank you", screen.shownText)
        assertTrue(display.sleep())
        assertFalse(screen.isAwake)
        assertTrue(display.wake())
        assertTrue(display.clear())
        assertNull(screen.shownText)
        display.release(context)
        assertFalse(display.isSupported())
    }

    @Test
    fun customerDisplayWithoutSmallScreen() {
        DeviceServiceManager.hasSmallScreen = false
        try {
            val display = manager.getCustomerDisplayManager()
            display.init(context)
            assertFalse(display.isSupported())
            assertFalse(display.showTransaction("Purchase", "25.65", "EUR", null))
            // || stops at the first true, but any true fails the assertion anyway, so all four
            // calls run only when each one is false.
            assertFalse(display.showText("x") || display.showResult(true) || display.wake() || display.clear())
            assertNull(display.getScreenSize())
        } finally {
            DeviceServiceManager.hasSmallScreen = true
        }
    }

    @Test
    fun ledsSwitch() {
        val leds = manager.getLedManager()
        leds.setLedOn(LedColor.GREEN)
        // The SDK numbers LEDs from 1: ordinal + 1 makes RED 1, GREEN 2, YELLOW 3 and BLUE 4.
        assertTrue(usdk.led.isOn(LedColor.GREEN.ordinal + 1))
        assertFalse(usdk.led.isOn(LedColor.RED.ordinal + 1))
        leds.setAllLedsOn()
        leds.setLedOff(LedColor.BLUE)
        assertFalse(usdk.led.isOn(LedColor.BLUE.ordinal + 1))
        leds.setAllLedsOff()
        assertTrue(LedColor.values().none { usdk.led.isOn(it.ordinal + 1) })
    }

    @Test
    fun keysInjectedWithTheirCheckValues() {
        val tmk = ByteArray(16) { 0x11 }
        val tpk = ByteArray(16) { 0x22 }
        val pinpad = manager.getPinPadManager()
        // A check value that does not match the key is refused.
        assertFalse(pinpad.injectTMK(tmk, byteArrayOf(1, 2, 3, 4)))
        assertTrue(pinpad.injectTMK(tmk, checkValue(tmk)))
        val encryptedTpk = des(tmk, tpk)
        // The check value is compared with the decrypted TPK, so one taken from the encrypted
        // bytes is refused and the clear key's is accepted.
        assertFalse(pinpad.injectTPK(encryptedTpk, checkValue(encryptedTpk)))
        assertTrue(pinpad.injectTPK(encryptedTpk, checkValue(tpk)))
    }

    @Test
    fun systemFactsAndCommands() {
        val system = manager.getSystemManager()
        val device = usdk.system
        assertEquals(device.serialNo, system.getSystemInfo(Info.SERIAL_NUMBER))
        assertEquals(device.curSdkVersion, system.getSystemInfo(Info.SDK_VERSION))
        assertEquals(device.securityDriverVersion, system.getSystemInfo(Info.FIRMWARE_VERSION))
        assertEquals(device.manufacture, system.getSystemInfo(Info.MANUFACTURERE))
        assertEquals(device.model, system.getSystemInfo(Info.MODEL))
        assertEquals(device.ksn, system.getSystemInfo(Info.KSN))
        // Slots count from 0: SIM2 is slot 1 and SIM1 is slot 0.
        assertEquals(device.getIMEIExt(1), system.getSystemInfo(Info.SIM2_IMEI))
        assertEquals(device.getIMSIExt(0), system.getSystemInfo(Info.SIM1_IMSI))
        assertEquals(device.getIMEIExt(0), system.getIMEIExt(0))
        assertEquals(device.getIMSIExt(1), system.getIMSIExt(1))

        system.setNavBarVisibility(false)
        system.appPermissionEnabled("com.example.pos", true)
        system.locationEnable(true)
        system.reboot()
        assertFalse(device.isNavBarShown)
        assertEquals(true, device.isAppPermissionEnabled("com.example.pos"))
        assertTrue(device.isLocationEnabled && device.isRebootAsked)
    }

    @Test
    fun locationOnlyWithPermission() {
        val system = manager.getSystemManager()
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.37; longitude = 4.89; time = 1 }
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // A last known fix exists, yet without a location permission the answer is an empty
        // string.
        assertEquals("", system.getSystemInfo(Info.LOCATION_LAT))
        // Coarse permission alone is enough for both coordinates.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals("52.37", system.getSystemInfo(Info.LOCATION_LAT))
        assertEquals("4.89", system.getSystemInfo(Info.LOCATION_LONG))
    }

    @Test
    fun systemTimeFormatRules() {
        val system = manager.getSystemManager()
        assertTrue(system.updateSystemTime("20261217093000000"))
        // The digits split as yyyy MM dd HH mm ss SSS: 2026 12 17 09 30 00 000.
        assertEquals("2026-12-17 09:30:00", usdk.system.sysTime)
        // The parser is lenient: month 13 rolls over into the next year.
        assertTrue(system.updateSystemTime("20261317093000000"))
        assertEquals("2027-01-17 09:30:00", usdk.system.sysTime)
        // Text that does not follow the digit pattern is refused, and the clock keeps the earlier
        // time.
        assertFalse(system.updateSystemTime("2026-12-17"))
        assertEquals("2027-01-17 09:30:00", usdk.system.sysTime)
    }

    /**
     * Samples every fourth pixel along each axis, 80 by 60 points on a 320 by 240 screen, so a
     * mark thinner than four pixels can be missed.
     */
    private fun hasInk(bitmap: Bitmap) =
        (0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { bitmap.getPixel(it, y) != Color.WHITE } }

    /**
     * Triple DES in ECB without padding; a 16-byte key is widened to 24 bytes by repeating its
     * first 8.
     */
    private fun des(key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/ECB/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key + key.copyOf(8), "DESede")) }
            .doFinal(data)

    /**
     * The check value the pin pad accepts: the first 4 bytes of a block of zeros encrypted under
     * the key.
     */
    private fun checkValue(key: ByteArray) = des(key, ByteArray(8)).copyOf(4)
}
