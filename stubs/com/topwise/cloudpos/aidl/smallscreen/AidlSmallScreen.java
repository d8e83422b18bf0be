// Stand-in for the Topwise terminal SDK (com.topwise.*), which is served nowhere: only the members that posfactory calls.
package com.topwise.cloudpos.aidl.smallscreen;

import android.graphics.Bitmap;

/**
 * The customer display: it keeps what it shows, for a test or an example to read.
 */
public class AidlSmallScreen {
    private final int[] size = {320, 240};
    private Bitmap shownBitmap;
    private String shownText;
    private boolean awake = true;

    public int[] getSmallScreenSize() {
        return size.clone();
    }

    public int displayBitmap(Bitmap bitmap, BitmapAlign align) {
        shownBitmap = bitmap;
        shownText = null;
        return 0;
    }

    public int displayText(String text, SmallScreenTextSize textSize, SmallScreenDisplayMode mode) {
        shownText = text;
        shownBitmap = null;
        return 0;
    }

    public int wakeSmallScreen() {
        awake = true;
        return 0;
    }

    public int sleepSmallScreen() {
        awake = false;
        return 0;
    }

    /**
     * Hands the screen back to the system, which leaves it blank.
     */
    public int stopAppControl() {
        shownBitmap = null;
        shownText = null;
        return 0;
    }

    public Bitmap getShownBitmap() {
        return shownBitmap;
    }

    public String getShownText() {
        return shownText;
    }

    public boolean isAwake() {
        return awake;
    }
}
