package com.zendania.posfactory.topwise.sdkbindingimpl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

import com.zendania.poscontractor.sdkbinding.interfaces.ICustomerDisplay
import com.topwise.cloudpos.aidl.smallscreen.AidlSmallScreen
import com.topwise.cloudpos.aidl.smallscreen.BitmapAlign
import com.topwise.cloudpos.aidl.smallscreen.SmallScreenDisplayMode
import com.topwise.cloudpos.aidl.smallscreen.SmallScreenTextSize
import com.topwise.cloudpos.service.DeviceServiceManager

/**
 * TopWise customer display.
 *
 * Uses [AidlSmallScreen] from the Cloud POS service, obtained via
 * [DeviceServiceManager.getSmallScreenManager]. Display is bitmap-based:
 * images are composed to fill the whole small screen (via [compose] /
 * [composeTwoLines]) and then pushed with [AidlSmallScreen.displayBitmap].
 */
internal class CustomerDisplayImpl : ICustomerDisplay {

    private val TAG = "CustomerDisplayImpl"

    @Volatile
    private var initialized = false

    /**
     * The small-screen manager, fetched fresh on every call; null when it is unavailable or
     * could not be obtained — callers treat that as the model not supporting a customer display.
     */
    private val smallScreen: AidlSmallScreen?
        get() = try {
            // It is not cached, so every caller sees the service's current state.
            DeviceServiceManager.getInstance().smallScreenManager
        } catch (e: Exception) {
            Log.e(TAG, "getSmallScreenManager failed: ${e.message}")
            null
        }

    override fun init(context: Context) {
        // Repeat calls after a successful init do nothing. A failed init leaves the flag false, so
        // the next call tries again.
        if (initialized) return
        try {
            // Only the application context is passed, so the service connection is not tied to the
            // caller's own lifetime.
            DeviceServiceManager.getInstance().init(context.applicationContext)
            initialized = true
        } catch (e: Exception) {
            Log.e(TAG, "init failed: ${e.message}")
        }
    }

    override fun release(context: Context) {
        try {
            DeviceServiceManager.getInstance().exit(context.applicationContext)
        } catch (e: Exception) {
            Log.e(TAG, "release failed: ${e.message}")
        } finally {
            // Cleared even if exit() threw, so the next init() connects again.
            initialized = false
        }
    }

    /**
     * This asks the device service every time, so the answer can change after init or release.
     */
    override fun isSupported(): Boolean = smallScreen != null

    override fun showImage(imageBytes: ByteArray, align: ICustomerDisplay.Align): Boolean {
        val screen = smallScreen ?: run {
            Log.w(TAG, "showImage: customer display not supported on this model")
            return false
        }
        return try {
            val size = screen.smallScreenSize
            // The size is read as [width, height]. Fewer than two entries means nothing can be
            // composed, so it returns false before any bitmap is allocated.
            if (size == null || size.size < 2) {
                Log.w(TAG, "showImage: could not read screen size")
                return false
            }
            // decodeByteArray returns null for bytes it cannot decode, including an empty array.
            val src = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (src == null) {
                Log.w(TAG, "showImage: failed to decode image bytes")
                return false
            }
            val standard = compose(src, size[0], size[1])
            val ret = screen.displayBitmap(standard, align.toBitmapAlign())
            Log.d(TAG, "showImage displayBitmap ret=$ret")
            // Only a return code of 0 counts as success.
            ret == 0
        } catch (e: Exception) {
            Log.e(TAG, "showImage error: ${e.message}")
            false
        }
    }

    override fun showText(text: String): Boolean {
        // Unlike showImage, an unavailable screen returns false here without logging.
        val screen = smallScreen ?: return false
        return try {
            val ret = screen.displayText(
                text,
                SmallScreenTextSize.TEXT_SIZE_NORMAL,
                SmallScreenDisplayMode.TEXT_DISPLAY_MODE_UP_CENTER
            )
            ret == 0
        } catch (e: Exception) {
            Log.e(TAG, "showText error: ${e.message}")
            false
        }
    }

    /**
     * Composes and displays a two-line bitmap: the transaction title above the amount
     * (amount + currency mark from [currencyIcon], or [currencyLabel] as a text fallback).
     */
    override fun showTransaction(title: String, amount: String, currencyLabel: String, currencyIcon: Bitmap?): Boolean {
        val screen = smallScreen ?: run {
            Log.w(TAG, "showTransaction: customer display not supported on this model")
            return false
        }
        return try {
            val size = screen.smallScreenSize
            if (size == null || size.size < 2) {
                Log.w(TAG, "showTransaction: could not read screen size")
                return false
            }
            val bmp = composeTwoLines(size[0], size[1], title, amount, currencyLabel, currencyIcon)
            val ret = screen.displayBitmap(bmp, BitmapAlign.BITMAP_ALIGN_CENTER)
            Log.d(TAG, "showTransaction displayBitmap ret=$ret")
            ret == 0
        } catch (e: Exception) {
            Log.e(TAG, "showTransaction error: ${e.message}")
            false
        }
    }

    /** Bitmap PROCESSING screen — title, amount, and a progress ring showing [countdown]. */
    override fun showProcessing(label: String, amount: String, currencyLabel: String, currencyIcon: Bitmap?, countdown: String): Boolean {
        val screen = smallScreen ?: return false
        return try {
            val size = screen.smallScreenSize
            if (size == null || size.size < 2) return false
            val bmp = composeProcessing(size[0], size[1], label, amount, currencyLabel, currencyIcon, countdown)
            screen.displayBitmap(bmp, BitmapAlign.BITMAP_ALIGN_CENTER) == 0
        } catch (e: Exception) {
            Log.e(TAG, "showProcessing error: ${e.message}")
            false
        }
    }

    /** Bitmap RESULT screen — approved/declined icon. */
    override fun showResult(success: Boolean): Boolean {
        val screen = smallScreen ?: return false
        return try {
            val size = screen.smallScreenSize
            if (size == null || size.size < 2) return false
            val bmp = composeResult(size[0], size[1], success)
            screen.displayBitmap(bmp, BitmapAlign.BITMAP_ALIGN_CENTER) == 0
        } catch (e: Exception) {
            Log.e(TAG, "showResult error: ${e.message}")
            false
        }
    }

    /**
     * With no screen the safe call yields null, which is not equal to 0, so the result is false.
     * Exceptions also map to false.
     */
    override fun wake(): Boolean = runCatching { smallScreen?.wakeSmallScreen() == 0 }.getOrDefault(false)

    override fun sleep(): Boolean = runCatching { smallScreen?.sleepSmallScreen() == 0 }.getOrDefault(false)

    override fun clear(): Boolean {
        // Clearing is done by stopping app control of the small screen.
        return runCatching { smallScreen?.stopAppControl() == 0 }.getOrDefault(false)
    }

    /**
     * This is null when the screen is unavailable or the size call throws.
     */
    override fun getScreenSize(): IntArray? = runCatching { smallScreen?.smallScreenSize }.getOrNull()

    /**
     * Draws [src] onto a fresh white canvas of the given [width]×[height], scaled to fit
     * (bounded by both width and height) and centered.
     */
    private fun compose(src: Bitmap, width: Int, height: Int): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val maxW = width * CONTENT_RATIO
        val maxH = height * CONTENT_RATIO
        // The smaller ratio keeps the aspect ratio and can exceed 1, so small images are enlarged.
        // For example, a 100×50 image on 320×240 gives min(272/100, 204/50) = 2.72, so it is drawn
        // at 272×136 from (24, 52).
        val scale = minOf(maxW / src.width, maxH / src.height)
        // Very thin images would truncate to 0px. The floor of 1 keeps the destination rect
        // non-empty.
        val dw = (src.width * scale).toInt().coerceAtLeast(1)
        val dh = (src.height * scale).toInt().coerceAtLeast(1)
        val left = (width - dw) / 2
        val top = (height - dh) / 2
        canvas.drawBitmap(src, null, Rect(left, top, left + dw, top + dh), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /**
     * Draws the transaction [title] centered on one line, with the [amount] + currency mark
     * centered on a line below it, on a fresh white canvas of the given [width]×[height].
     */
    private fun composeTwoLines(width: Int, height: Int, title: String, amount: String, currencyLabel: String, currencyIcon: Bitmap?): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        // Text may use 90% of the width, leaving a 5% margin on each side.
        val maxTextWidth = width * 0.9f
        val cx = width / 2f

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = fitTextSize(this, title, maxTextWidth, height * 0.20f)
        }
        val amountPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            isFakeBoldText = true
        }
        fitAmountLine(amountPaint, amount, currencyLabel, currencyIcon, maxTextWidth, height * 0.16f)

        // Center the title+gap+amount block vertically, then baseline each line off its
        // own ascent.
        val gap = height * 0.06f
        val titleBlockH = -titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent
        val amountBlockH = -amountPaint.fontMetrics.ascent + amountPaint.fontMetrics.descent
        // If the block is taller than the canvas, top goes negative and the content is clipped
        // evenly at both edges.
        val top = (height - (titleBlockH + gap + amountBlockH)) / 2f

        // Ascent is negative, so this puts the top of the title's glyph box at top.
        val titleBaseline = top - titlePaint.fontMetrics.ascent
        canvas.drawText(title, cx, titleBaseline, titlePaint)
        // The next line starts below the title's descent plus the gap. The amount's own ascent
        // then sets its baseline.
        val amountBaseline = titleBaseline + titlePaint.fontMetrics.descent + gap - amountPaint.fontMetrics.ascent
        drawAmountLine(canvas, cx, amountBaseline, amount, currencyLabel, currencyIcon, amountPaint, currencyFirst = true)
        return out
    }

    /**
     * Bitmap "PROCESSING" screen: title, [amount] line, and a progress ring showing [countdown].
     * The ring is a faint track circle plus a bright arc whose position advances with the countdown,
     * with the big numeric [countdown] centred inside it. The whole block is vertically centred.
     */
    private fun composeProcessing(
        width: Int,
        height: Int,
        label: String,
        amount: String,
        currencyLabel: String,
        currencyIcon: Bitmap?,
        countdown: String,
    ): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val maxTextWidth = width * 0.9f
        val cx = width / 2f

        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            textSize = fitTextSize(this, label, maxTextWidth, height * 0.13f)
        }
        val amountPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            isFakeBoldText = true
        }
        fitAmountLine(amountPaint, amount, currencyLabel, currencyIcon, maxTextWidth, height * 0.12f)

        // Progress ring geometry, centred above the label line.
        val d = minOf(width, height) * 0.42f // outer diameter
        val countdownPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ACCENT_PURPLE
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            // Auto-fit the countdown inside the ring.
            textSize = fitTextSize(this, countdown, d * 0.75f, d * 0.45f)
        }

        // Lay out the whole block (ring + gap + label + gap + amount) and centre it.
        val gap = height * 0.045f
        val labelBlockH = -labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent
        val amountBlockH = -amountPaint.fontMetrics.ascent + amountPaint.fontMetrics.descent
        // Total height of everything drawn. It is used only to centre the block vertically.
        val total = d + gap + labelBlockH + gap + amountBlockH
        val top = (height - total) / 2f

        val ringCy = top + d / 2f
        val stroke = d * 0.08f
        // The ring radius is pulled in by half the stroke, so the stroke's outer edge lands
        // exactly on diameter d. For example, d = 100 gives a stroke of 8, r = 46 and an outer
        // edge at 50.
        val r = d / 2f - stroke / 2f
        val rect = RectF(cx - r, ringCy - r, cx + r, ringCy + r)

        val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = TRACK_PURPLE
            strokeWidth = stroke
        }
        canvas.drawOval(rect, trackPaint)

        val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = ACCENT_PURPLE
            strokeWidth = stroke
            strokeCap = Paint.Cap.ROUND
        }
        // The arc's start angle steps 30° per countdown unit and repeats every 12 units. For
        // example, "15" gives 15 % 12 = 3, so the start moves 90°. A countdown that is not an
        // integer draws at 0°.
        val rotation = ((countdown.toIntOrNull() ?: 0) % 12) * 30f // arc start rotates 30° per tick
        // -90° puts the start at twelve o'clock. The arc length is always 110°, so only its
        // position changes, never how much of the ring is lit.
        canvas.drawArc(rect, -90f + rotation, 110f, false, arcPaint)

        // Ascent is negative, so subtracting half of (ascent + descent) centres the glyph box on
        // the ring centre rather than sitting the text on it.
        val cdBaseline = ringCy - (countdownPaint.fontMetrics.ascent + countdownPaint.fontMetrics.descent) / 2f
        canvas.drawText(countdown, cx, cdBaseline, countdownPaint)

        // Label + amount below the ring, baselined off measured ascent.
        val labelBaseline = top + d + gap - labelPaint.fontMetrics.ascent
        canvas.drawText(label, cx, labelBaseline, labelPaint)
        val amountBaseline = labelBaseline + labelPaint.fontMetrics.descent + gap - amountPaint.fontMetrics.ascent
        drawAmountLine(canvas, cx, amountBaseline, amount, currencyLabel, currencyIcon, amountPaint, currencyFirst = true)
        return out
    }

    /** Rendered width of the currency glyph for [paint] — the icon scaled to text height, else text. */
    private fun currencyWidth(paint: Paint, currencyLabel: String, currencyIcon: Bitmap?): Float =
        if (currencyIcon != null && currencyIcon.height > 0) {
            // The 0.95 factor must match drawCurrency, otherwise the measured width and the drawn
            // icon differ and the line drifts off centre.
            val h = paint.textSize * 0.95f
            currencyIcon.width * (h / currencyIcon.height)
        } else {
            paint.measureText(currencyLabel)
        }

    /** Auto-fits [paint] so "$amount <currency>" fits [maxWidth], starting from [startSize]. */
    private fun fitAmountLine(paint: Paint, amount: String, currencyLabel: String, currencyIcon: Bitmap?, maxWidth: Float, startSize: Float): Float {
        paint.textSize = startSize
        val gap = startSize * 0.3f
        val total = paint.measureText(amount) + gap + currencyWidth(paint, currencyLabel, currencyIcon)
        // Amount, gap and currency width all grow linearly with text size, so one ratio brings the
        // whole line to maxWidth. For example, start 30 with a 237px line and maxWidth 216 gives
        // 30 × 216 / 237 ≈ 27.3.
        val size = if (total > maxWidth) startSize * (maxWidth / total) else startSize
        // The floor wins over the fit, so at MIN_TEXT_SIZE a long line can be wider than maxWidth.
        paint.textSize = size.coerceAtLeast(MIN_TEXT_SIZE)
        return paint.textSize
    }

    /**
     * Draws the amount and the currency mark (currency [currencyIcon], or [currencyLabel] text
     * as a fallback when no icon is available) as a single line centered at [cx] on [baseline],
     * separated by a gap. With [currencyFirst] the currency comes first, otherwise the amount.
     */
    private fun drawAmountLine(canvas: Canvas, cx: Float, baseline: Float, amount: String, currencyLabel: String, currencyIcon: Bitmap?, paint: Paint, currencyFirst: Boolean = false) {
        Log.d(
            TAG,
            "[CustomerDisplay] drawAmountLine currencyFirst=$currencyFirst amount='$amount' currency=${if (currencyIcon != null) "icon" else currencyLabel}",
        )
        // Left-align internally so the measured width and the actual draw positions agree;
        // the segments below are positioned relative to each other from a measured left edge.
        val originalAlign = paint.textAlign
        paint.textAlign = Paint.Align.LEFT

        // This must use the same 0.3 factor as fitAmountLine, or the drawn width stops matching
        // the width that was fitted.
        val gap = paint.textSize * 0.3f
        val amountW = paint.measureText(amount)
        val curW = currencyWidth(paint, currencyLabel, currencyIcon)
        // This is the left edge of the whole amount+gap+currency run, chosen so that the run is
        // centred on cx.
        var x = cx - (amountW + gap + curW) / 2f
        if (currencyFirst) {
            // Currency on the left, amount on the right ("[currency] amount").
            x = drawCurrency(canvas, x, baseline, currencyLabel, currencyIcon, paint) + gap
            canvas.drawText(amount, x, baseline, paint)
        } else {
            canvas.drawText(amount, x, baseline, paint)
            drawCurrency(canvas, x + amountW + gap, baseline, currencyLabel, currencyIcon, paint)
        }

        // The paint belongs to the caller, so its alignment is put back after the left-aligned
        // drawing.
        paint.textAlign = originalAlign
    }

    /**
     * Draws the currency glyph starting at [x] and returns the x position right after it.
     *
     * An icon is scaled to 95% of the text size and centered vertically at 34% of the text size
     * above the baseline, so it sits across the amount digits; otherwise [currencyLabel] is drawn
     * as text on the baseline.
     */
    private fun drawCurrency(canvas: Canvas, x: Float, baseline: Float, currencyLabel: String, currencyIcon: Bitmap?, paint: Paint): Float {
        if (currencyIcon != null && currencyIcon.height > 0) {
            val h = paint.textSize * 0.95f
            val w = currencyIcon.width * (h / currencyIcon.height)
            // The icon is centred 34% of the text size above the baseline, not on the baseline
            // itself.
            val centerY = baseline - paint.textSize * 0.34f
            val dst = RectF(x, centerY - h / 2f, x + w, centerY + h / 2f)
            canvas.drawBitmap(currencyIcon, null, dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            return x + w
        } else {
            canvas.drawText(currencyLabel, x, baseline, paint)
            return x + paint.measureText(currencyLabel)
        }
    }

    /**
     * Bitmap "RESULT" screen: a solid green circle with a white check (approved), or a solid red
     * circle with a white X (declined).
     */
    private fun composeResult(width: Int, height: Int, success: Boolean): Bitmap {
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        val cx = width / 2f
        val cy = height / 2f
        // The circle's diameter is 60% of the smaller side.
        val r = minOf(width, height) * 0.30f

        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = if (success) SUCCESS_GREEN else FAILURE_RED
        }
        canvas.drawCircle(cx, cy, r, bg)

        val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            // The stroke and the mark points scale with r, so the check or X keeps its proportions
            // at any screen size.
            strokeWidth = r * 0.18f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        val path = Path()
        if (success) {
            path.moveTo(cx - r * 0.45f, cy + r * 0.05f)
            path.lineTo(cx - r * 0.10f, cy + r * 0.40f)
            path.lineTo(cx + r * 0.50f, cy - r * 0.35f)
        } else {
            val s = r * 0.40f
            path.moveTo(cx - s, cy - s); path.lineTo(cx + s, cy + s)
            path.moveTo(cx + s, cy - s); path.lineTo(cx - s, cy + s)
        }
        canvas.drawPath(path, mark)
        return out
    }

    /**
     * Scales [paint]'s text size down (never up, never below [MIN_TEXT_SIZE]) so [text] fits
     * within [maxWidth], starting from [startSize]. Returns the size actually applied, in case
     * a caller needs to know how much it had to shrink.
     */
    private fun fitTextSize(paint: Paint, text: String, maxWidth: Float, startSize: Float): Float {
        // Callers assign the returned size, so empty text still gets startSize without being
        // measured.
        if (text.isEmpty()) return startSize
        paint.textSize = startSize
        val measured = paint.measureText(text)
        val size = if (measured > maxWidth) startSize * (maxWidth / measured) else startSize
        // This returns the value actually stored on the paint, so the floor is included.
        paint.textSize = size.coerceAtLeast(MIN_TEXT_SIZE)
        return paint.textSize
    }

    /**
     * Every enum value is mapped, so adding one to ICustomerDisplay.Align will not compile until
     * it is handled here.
     */
    private fun ICustomerDisplay.Align.toBitmapAlign(): BitmapAlign = when (this) {
        ICustomerDisplay.Align.LEFT -> BitmapAlign.BITMAP_ALIGN_LEFT
        ICustomerDisplay.Align.CENTER -> BitmapAlign.BITMAP_ALIGN_CENTER
        ICustomerDisplay.Align.RIGHT -> BitmapAlign.BITMAP_ALIGN_RIGHT
    }

    private companion object {
        // Fraction of the canvas the image uses, leaving a margin so it doesn't
        // run to the very edge of the small display.
        const val CONTENT_RATIO = 0.85f
        // Smallest text size (px) the auto-fit title/amount will shrink to — large enough to
        // stay legible if text is longer than expected, just displayed smaller rather than
        // cut off or overflowing the canvas.
        const val MIN_TEXT_SIZE = 12f
        /**
         * Hex literals above Int.MAX_VALUE are Long in Kotlin, so opaque ARGB colours need
         * toInt(). TRACK_PURPLE fits in Int without it.
         */
        const val ACCENT_PURPLE = 0xFF7F22FF.toInt()
        /**
         * Alpha 0x33 is 51 of 255, about 20% opacity.
         */
        const val TRACK_PURPLE = 0x337F22FF             // semi-transparent accent
        const val SUCCESS_GREEN = 0xFF2E7D32.toInt()
        const val FAILURE_RED = 0xFFC62828.toInt()
    }
}
